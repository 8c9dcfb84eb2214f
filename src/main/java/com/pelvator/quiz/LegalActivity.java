/*
 * Shows one of three fixed legal texts (privacy policy, user agreement or third-party SDK list) as
 * a scrolling page under a toolbar. Callers build the launch intent with intent(), passing one of
 * the public constants. onCreate reads that value back, picks the matching title and body, and
 * builds the whole view tree in code.
 */
package com.pelvator.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvator.quiz.ui.Ui;

public final class LegalActivity extends Activity {
    /**
     * The key is private, so intent() is the only outside way to set the extra that onCreate
     * reads.
     */
    private static final String EXTRA_DOCUMENT = "document";
    public static final String PRIVACY = "privacy";
    public static final String TERMS = "terms";
    public static final String SDK = "sdk";

    /**
     * The document argument should be PRIVACY, TERMS or SDK; any other string still opens the
     * activity.
     */
    public static Intent intent(Context context, String document) { return new Intent(context, LegalActivity.class).putExtra(EXTRA_DOCUMENT, document); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the activity is started without the extra.
        String document = getIntent().getStringExtra(EXTRA_DOCUMENT);
        String title; String body;
        // The constant is the receiver of equals, so a null extra does not throw. Any value other
        // than TERMS or SDK, including null or an unknown string, shows the privacy policy.
        if (TERMS.equals(document)) { title = "用户协议"; body = terms(); }
        else if (SDK.equals(document)) { title = "第三方 SDK 清单"; body = sdkList(); }
        else { title = "隐私政策"; body = privacy(); }
        // The page is vertical and gets the toolbar first, so the scroll view added afterwards
        // sits below it.
        FrameLayout root = Ui.background(this); LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.addView(Ui.toolbar(this, title));
        // The scroll view's zero height with weight 1 makes it fill the space left below the
        // toolbar. The text is selectable so readers can copy it.
        ScrollView scroll = new ScrollView(this); TextView content = Ui.text(this, body, 15, Ui.SECONDARY, false); content.setTextIsSelectable(true); content.setPadding(Ui.dp(this,22),Ui.dp(this,12),Ui.dp(this,22),Ui.dp(this,36)); scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // The page fills the root, and setContentView runs only after the whole tree is assembled.
        root.addView(page,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); setContentView(root);
    }

    /**
     * The legal texts are string constants compiled into the class, so changing one needs a new
     * build. The privacy text points readers to the in-app SDK list, so edits to either text
     * should keep them consistent.
     */
    private static String privacy() { return "石油钻井工隐私政策\n\n生效及更新日期：2026年8月18日\n\n石油钻井工由示例应用工作室（个体工商户）（以下称“我们”）运营。请在使用前阅读本政策。\n\n一、我们处理的信息\n\n1. 账号信息：注册和登录时，我们处理中国大陆手机号及密码。密码经不可逆加密后保存；登录凭证用于保持登录状态。\n\n2. 订单信息：购买会员时，我们处理套餐、订单号、金额、支付方式、支付状态及支付平台返回的交易编号，用于完成支付、开通权益和售后核对。我们不保存银行卡号或支付密码。\n\n3. 网络与安全日志：服务器可能接收 IP 地址、请求时间、应用版本及接口错误信息，用于保障服务安全、排查故障和防止滥用。\n\n4. 学习信息：答题进度、错题、收藏和设置默认保存在您的设备本地，不上传至我们的服务器。\n\n二、权限说明\n\n应用及支付 SDK 仅使用互联网、网络状态与 Wi-Fi 状态权限，以完成账号、会员、支付调起及网络安全校验；不申请通讯录、相机、麦克风或精确位置权限。\n\n三、第三方服务\n\n当您主动选择支付宝支付时，应用会调用支付宝支付 SDK，以唤起支付宝客户端并完成支付。详情请查看应用内“第三方 SDK 清单”。\n\n四、保存期限与安全\n\n我们仅在实现上述目的所需期限内保存信息，并采取访问控制、HTTPS 传输和密码哈希等措施。法律法规要求留存的交易记录将依法保存；期满后删除或匿名化。\n\n五、您的权利\n\n您可以在“账号中心”退出登录或申请注销账号，也可以联系我们查询、更正、删除个人信息或撤回同意。注销申请完成身份核验后处理；依法必须留存的信息将在法定期限内隔离保存。\n\n六、未成年人保护\n\n本应用是职业技能学习工具，不以儿童为目标用户。未成年人应在监护人指导下使用。\n\n七、政策更新\n\n如本政策发生重大变化，我们会在应用内再次征求您的同意。\n\n八、联系我们\n\n运营方：示例应用工作室（个体工商户）\n邮箱：contact@app-studio.example\n反馈或注销申请请注明“石油钻井工 Android”。"; }

    private static String terms() { return "石油钻井工用户协议\n\n生效及更新日期：2026年8月13日\n\n一、服务说明\n\n本应用提供石油钻井相关职业技能知识、题库练习、错题复习和学习记录功能，仅供学习参考，不代表任何政府、考试或认证机构，也不保证考试或考核结果。\n\n二、账号使用\n\n用户应使用本人合法持有的手机号注册，妥善保管账号和密码，不得利用本服务实施违法行为、攻击服务或侵害他人权益。\n\n三、会员与支付\n\nAndroid 版仅支持支付宝 APP 支付。21元为一次性付款，付款成功后永久解锁全部会员内容，不会自动续费或自动扣款。\n\n四、内容与知识产权\n\n用户可以为个人学习目的使用本应用。未经许可，不得批量复制、转售、公开传播、抓取题库或逆向工程。\n\n五、账号注销\n\n用户可在应用“账号中心”提交注销申请。注销后账号及未到期权益将无法恢复；依法需要留存的交易记录除外。\n\n六、联系我们\n\n运营方：示例应用工作室（个体工商户）\n邮箱：contact@app-studio.example"; }

    private static String sdkList() { return "石油钻井工第三方 SDK 清单\n\n更新日期：2026年8月18日\n\n支付宝支付 SDK\n\n提供方：支付宝（中国）网络技术有限公司\n版本：15.8.42\n使用目的：仅在用户主动选择支付宝 APP 支付时，唤起支付宝客户端并接收支付结果。\n可能处理的信息：应用包名与签名、设备及网络环境相关信息，以及完成支付所需的订单参数。\n调用时机：用户在会员购买页面点击支付宝 APP 支付后。\n\n除上述 SDK 外，本应用未集成广告、统计或跨应用跟踪 SDK。"; }
}
