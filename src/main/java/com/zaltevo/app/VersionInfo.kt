/*
 * Describes one app build: version, package, APK link, optional checksum, size, changelog.
 */
package com.zaltevo.app

data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val applicationId: String,
    val apkUrl: String,
    val sha256: String?,
    val size: Long,
    val changelog: String?
)
