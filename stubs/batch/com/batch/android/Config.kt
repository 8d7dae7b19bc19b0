// Stand-in for the Batch push SDK's Config (see Batch.kt): it only holds the API key.
package com.batch.android

class Config(val apiKey: String)
