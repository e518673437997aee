/*
 * Dagger module supplying one OkHttpClient and one Moshi, both scoped @Singleton so injections
 * within the component share them.
 */
package com.beltelix.pos.di

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import dagger.Module
import dagger.Provides

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.OkHttpClient

@Module
object NetworkModule {

    /**
     * callTimeout caps the whole call at 12 seconds, below the 13-second sum of the connect and
     * read limits.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()

    /**
     * KotlinJsonAdapterFactory lets the DTOs' Kotlin default values apply when JSON omits fields.
     */
    @Provides
    @Singleton
    fun provideMoshi(): Moshi =
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
}
