/*
 * Agreement kinds, whose names key RemoteGameConfig's agreement URLs, and browser kinds.
 */
package com.ralledor.core.entities

enum class AgreementType { PRIVACY, TERMS }

enum class BrowserType { INTERNAL, EXTERNAL }
