/*
 * Gates group and premium features on the membership state and, when access is refused, opens an
 * upgrade dialog instead of letting the caller continue.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.pelvator.quiz.data.AccountStore;
import com.pelvator.quiz.data.MembershipStore;

/** Central checks for group and premium access; shows an upgrade prompt when access is denied. */
public final class AccessGate {
    private AccessGate() {}

    /**
     * A new MembershipStore decides for the given group; on refusal the dialog is already shown,
     * so callers only need to stop on false.
     */
    public static boolean allowGroup(Activity activity, String groupId) {
        if (new MembershipStore(activity).canUseGroup(groupId)) return true;
        showUpgrade(activity);
        return false;
    }

    /**
     * Premium access requires an active membership, whatever the group.
     */
    public static boolean allowPremium(Activity activity) {
        if (new MembershipStore(activity).isActive()) return true;
        showUpgrade(activity);
        return false;
    }

    /**
     * Login state picks the wording and where the positive button leads: logged-in users go to
     * MembershipActivity, others to AccountActivity; the negative button only dismisses.
     */
    public static void showUpgrade(Activity activity) {
        AccountStore acc = new AccountStore(activity);
        boolean logged = acc.isLoggedIn();
        String title = logged ? "会员专享内容" : "请先登录";
        String msg = logged
                ? "初级工可免费使用。支付21元永久解锁后，可使用全部等级和所有版块。"
                : "初级工可直接免费使用；登录并开通会员后，可解锁全部等级和所有版块。";
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton("暂不开通", null)
                .setPositiveButton(logged ? "查看会员" : "注册 / 登录",
                        (d, w) -> activity.startActivity(new Intent(
                                activity, logged ? MembershipActivity.class : AccountActivity.class)))
                .show();
    }
}
