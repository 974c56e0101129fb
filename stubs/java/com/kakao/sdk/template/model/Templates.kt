/* Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here). */
package com.kakao.sdk.template.model

data class Link(
    val webUrl: String? = null,
    val mobileWebUrl: String? = null,
    val androidExecutionParams: Map<String, String>? = null,
    val iosExecutionParams: Map<String, String>? = null
)

data class Content(
    val title: String,
    val imageUrl: String? = null,
    val link: Link,
    val description: String? = null,
    val imageWidth: Int? = null,
    val imageHeight: Int? = null
)

interface DefaultTemplate

data class FeedTemplate(val content: Content) : DefaultTemplate
