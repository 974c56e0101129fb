/* Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here). */
package com.kakao.sdk.auth.model

import java.util.Date

data class OAuthToken(val accessToken: String, val accessTokenExpiresAt: Date)
