/* Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here). */
package com.kakao.sdk.share.model

import android.content.Intent

data class SharingResult(val intent: Intent, val warningMsg: Map<String, String>, val argumentMsg: Map<String, String>)
