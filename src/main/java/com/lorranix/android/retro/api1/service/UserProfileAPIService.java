package com.lorranix.android.retro.api1.service;

import io.reactivex.Single;

import com.lorranix.android.retro.dao.UserProfile;

public interface UserProfileAPIService {
    /**
     * Returns the current user's profile; the request's headers come from UserProfileAPIClient.
     */
    Single<UserProfile> getUserProfile();
}
