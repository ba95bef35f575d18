/*
 * Reads this app's own signing certificates, hashes each to lowercase hex SHA-256 and compares
 * them with the fixed release fingerprint. signers feeds both signatureOk and infoJson, which
 * apply the same all-must-match rule. infoJson also adds the version and package name to a JSON
 * string. Any lookup failure becomes an empty signer list, which counts as a mismatch.
 */
package expo.modules.pclinknet

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自我校验：读取本包的签名证书 SHA-256 与 versionName/versionCode。
 * RELEASE_CERT_SHA256 必须与签发本应用的证书一致。
 */
object AppIntegrity {
    // 发布签名证书的 SHA-256
    const val RELEASE_CERT_SHA256 = "2d4e168cd268469d9edf8bb5d81a536f7a951d4d6dfdea7d83b3548b11180dfa"

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters, the
     * same form as the constant.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** 当前安装包所有签名证书 SHA-256 */
    fun signers(context: Context): List<String> {
        return try {
            val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = context.packageManager.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                pi.signingInfo?.let {
                    // With one signer this returns the full certificate history, so after key
                    // rotation every past certificate must also equal the release fingerprint.
                    if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // digest() resets the instance after each call, so every certificate is hashed on its
            // own.
            val md = MessageDigest.getInstance("SHA-256")
            (sigs ?: emptyArray()).map { hex(md.digest(it.toByteArray())) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** 本包签名是否 == 生产证书（须明确等于生产指纹，不接受空认为通过） */
    fun signatureOk(context: Context): Boolean {
        val signers = signers(context)
        // An empty list fails, and one mismatch fails: for example, [old, release] is rejected.
        return signers.isNotEmpty() && signers.all { it == RELEASE_CERT_SHA256 }
    }

    /** 完整自校验信息（JSON） */
    fun infoJson(context: Context): String {
        var versionName = ""
        var versionCode = 0L
        try {
            // If this throws, versionName stays "" and versionCode stays 0, and the JSON is still
            // built.
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = pi.versionName ?: ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                versionCode = pi.versionCode.toLong()
            }
        } catch (_: Exception) {}
        val signers = signers(context)
        return JSONObject()
            .put("versionName", versionName)
            .put("versionCode", versionCode)
            .put("packageName", context.packageName)
            .put("signers", JSONArray(signers))
            .put("signatureOk", signers.isNotEmpty() && signers.all { it == RELEASE_CERT_SHA256 })
            .toString()
    }
}
