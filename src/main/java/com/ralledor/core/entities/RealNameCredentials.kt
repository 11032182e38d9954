/*
 * Name and id number for SdkCore's /realname/verify request; also a regional-agent enum.
 */
package com.ralledor.core.entities

class RealNameCredentials(val name: String, val idNumber: String)

enum class RegionalAgent { MAINLAND_CHINA }
