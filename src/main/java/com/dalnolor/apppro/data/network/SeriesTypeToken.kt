package com.dalnolor.apppro.data.network

import com.google.gson.reflect.TypeToken

/**
 * Captures List<XtreamSeries> as a runtime type for Gson deserialization.
 */
class SeriesTypeToken : TypeToken<List<PlaylistParser.XtreamSeries>>()
