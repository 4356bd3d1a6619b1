/*
 * Declares the Retrofit GET of "user/profile", relative to the client's base URL, emitting one
 * UserProfile.
 */
package com.lorranix.android.retro.api1.service;

import io.reactivex.Single;
import retrofit2.http.GET;

import com.lorranix.android.retro.dao.UserProfile;

public interface UserProfileAPIService {
    @GET("user/profile")
    Single<UserProfile> getUserProfile();
}
