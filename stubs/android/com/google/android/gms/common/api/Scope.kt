// Stand-in for Play services' Scope (no Play services on this host): an OAuth scope by its URI.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
