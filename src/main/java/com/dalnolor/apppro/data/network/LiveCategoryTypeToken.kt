package com.dalnolor.apppro.data.network

import com.google.gson.reflect.TypeToken

/**
 * Captures List<XtreamCategory> as a runtime type for Gson's fromJson.
 */
class LiveCategoryTypeToken : TypeToken<List<PlaylistParser.XtreamCategory>>()
