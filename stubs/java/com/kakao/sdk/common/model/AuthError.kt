/* Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here). */
package com.kakao.sdk.common.model

class AuthError(val statusCode: Int, message: String) : RuntimeException(message)
