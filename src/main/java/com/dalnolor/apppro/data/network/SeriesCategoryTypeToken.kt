package com.dalnolor.apppro.data.network

import com.google.gson.reflect.TypeToken

/**
 * Carries the same List<XtreamCategory> type for Gson deserialization.
 */
class SeriesCategoryTypeToken : TypeToken<List<PlaylistParser.XtreamCategory>>()
