/* Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here). */
package com.kakao.sdk.user.model

data class User(val id: Long?, val kakaoAccount: Account?)

data class Account(val profile: Profile?)

data class Profile(val nickname: String?, val profileImageUrl: String?)

data class AccessTokenInfo(val id: Long?, val expiresIn: Long)
