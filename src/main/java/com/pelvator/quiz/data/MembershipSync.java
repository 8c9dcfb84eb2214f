/*
 * Refreshes the cached membership from the server and returns whether it is active. Without a live
 * session, the cache is cleared and no request is made. A 401 reply signs the user out and clears
 * the cache before the error is rethrown. Any other failure is rethrown and leaves the cache as it
 * was.
 */
package com.pelvator.quiz.data;

import android.content.Context;

public final class MembershipSync {
    private MembershipSync() {}

    public static boolean refresh(Context context) throws Exception {
        AccountStore accountStore = new AccountStore(context);
        MembershipStore membershipStore = new MembershipStore(context);
        if (!accountStore.isLoggedIn()) {
            membershipStore.clearForCurrentAccount();
            return false;
        }
        ApiClient.Membership membership;
        try {
            membership = new ApiClient(context).fetchMembership();
        } catch (ApiClient.ApiException error) {
            if (error.statusCode == 401) {
                accountStore.logout();
                membershipStore.clearForCurrentAccount();
            }
            throw error;
        }

        if (membership.active) {
            membershipStore.updateFromServer(membership.planId, membership.planName, membership.expiresAt);
        } else {
            membershipStore.clearForCurrentAccount();
        }
        return membership.active;
    }
}
