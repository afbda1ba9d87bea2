/*
 * Runs the main VPN home screen. It binds every view in onViewCreated and fills the views from the
 * cached account, config, route, mode, selected server and connection state. After that it keeps
 * them current through the Clash state and server listeners and through EventBus handlers
 * registered on four repository buses. Clicks are dispatched by view id in onThrottleClick, where
 * the connect switch checks login, account presence, expiry and traffic before calling the Clash
 * connector. Route changes only reach VPNRepository.setRoute after a confirmation dialog.
 * Registration happens at the end of onViewCreated and is undone in onDestroyView, which ties
 * those handlers to the lifetime of the bound views.
 */
package com.calvenia.vpn.ui.main;

import android.animation.ObjectAnimator;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.core.utils.CommonUtil;
import com.calvenia.core.utils.I18nUtil;
import com.calvenia.datacenter.event.AccountChangedEvent;
import com.calvenia.datacenter.event.AccountTimeExpiredEvent;
import com.calvenia.datacenter.event.AccountTrafficOverEvent;
import com.calvenia.datacenter.event.ApiConfigChangedEvent;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.event.LogoutEvent;
import com.calvenia.datacenter.event.LotteryInfoChangedEvent;
import com.calvenia.datacenter.event.MessageUnreadNumChangedEvent;
import com.calvenia.datacenter.event.RouteChangedEvent;
import com.calvenia.datacenter.event.ServerConfigChangedEvent;
import com.calvenia.datacenter.event.VPNModeChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans.DescBean;
import com.calvenia.datacenter.http.modules.base.hall.beans.BannersV2Bean;
import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;
import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.datacenter.manager.LotteryManager;
import com.calvenia.datacenter.manager.MessageManager;
import com.calvenia.datacenter.proxy.AccountInfoProxy;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.datacenter.proxy.beans.AccountInfoBean;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.uikit.fragment.BaseFragment;
import com.calvenia.uikit.util.ImageUtil;
import com.calvenia.uikit.util.SizeUtils;
import com.calvenia.uikit.util.SpanUtils;
import com.calvenia.uikit.util.ThrottleClickListener;
import com.calvenia.uikit.util.ViewUtils;
import com.calvenia.uikit.view.IosLikeToggleButton;
import com.calvenia.vpn.manager.CheckLoginManager;
import com.calvenia.vpn.manager.LoginManager;
import com.calvenia.vpn.manager.clash.ClashServerManager;
import com.calvenia.vpn.manager.clash.ClashStateManager;
import com.calvenia.vpn.manager.clash.ClashConsentCallback;
import com.calvenia.vpn.manager.clash.ClashLifecycleObserver;
import com.calvenia.vpn.manager.clash.ClashStateAction;
import com.calvenia.vpn.manager.ConfigManager;
import com.calvenia.vpn.manager.notice.NoticePlayer;
import com.calvenia.vpn.service.RouterImpl;
import com.calvenia.vpn.ui.NotificationActivity;
import com.calvenia.vpn.ui.common.CommonWhiteDialog;
import com.calvenia.vpn.ui.dialog.ProxyModeDialog;
import com.calvenia.vpn.ui.invite.controller.InviteActionDispatcher;
import com.calvenia.vpn.ui.serverlist.ServerListActivity;
import com.calvenia.vpn.util.StringUtil;
import com.jsclient.glimmer.R;
import com.uber.autodispose.SingleSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.youth.banner.Banner;
import com.youth.banner.indicator.BaseIndicator;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.single.SingleObserveOn;

import java.util.Objects;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import callbacks.ToastErrorConsumer;

/**
 * The fragment itself implements the click, toggle, connection-state and server-selection
 * callbacks, so the same instance is passed as listener to the views and to both Clash managers.
 */
public class HomeFragment extends BaseFragment
        implements ThrottleClickListener, IosLikeToggleButton.Listener, ClashStateManager.Listener,
        ClashServerManager.Listener {

    /**
     * Holder whose whole item view is the ImageView, kept in image so onBindView can load into it
     * without a view lookup.
     */
    public static class BannerHolder extends RecyclerView.ViewHolder {

        public final ImageView image;

        public BannerHolder(ImageView imageView) {
            super(imageView);
            image = imageView;
        }

    }

    /**
     * Adapts banner entries for the carousel library. Each page is a single full-size image
     * created in code rather than inflated from a layout, and its data list is supplied through
     * the constructor.
     */
    public static class BannerAdapter extends com.youth.banner.adapter.BannerAdapter<BannersV2Bean.BannerBean, BannerHolder> {

        public BannerAdapter(List<BannersV2Bean.BannerBean> datas) {
            super(datas);
        }

        @Override
        public final BannerHolder onCreateHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // MATCH_PARENT on both axes together with FIT_XY stretches the cover to fill the whole
            // page, whatever the image's aspect ratio.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Uses the same 29 as the banner rounding set in onViewCreated, so the image corners
            // follow the banner's rounded outline.
            ViewUtils.setCornerRadius(imageView, 29.0F);
            BannerHolder bannerHolder = new BannerHolder(imageView);
            return bannerHolder;
        }

        @Override
        public final void onBindView(BannerHolder holder, BannersV2Bean.BannerBean data, int position, int size) {
            ImageView imageView = holder.image;
            // The scale type is set on bind as well as on create, so a recycled holder also ends
            // up with FIT_XY before the new cover is loaded into it.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageUtil.getInstance().load(holder.itemView.getContext(), data.getCover(), imageView, 0);
        }

    }

    /**
     * Page indicator that draws the current page as a wider pill and every other page as a small
     * outlined circle. The indicators are laid out left to right with the configured gap between
     * them.
     */
    public static class BannerIndicator extends BaseIndicator {

        public BannerIndicator(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int indicatorSize = this.config.getIndicatorSize();
            // With zero or one page nothing custom is drawn. onMeasure skips its own sizing in the
            // same case, so the two methods stay consistent.
            if (indicatorSize <= 1) {
                return;
            }
            // Holds half of the configured normal width: this is the circle radius and the pill
            // corner radius, and the full indicator height is normalWidth * 2. Example: a 14 px
            // normal width gives 7 here.
            float normalWidth = this.config.getNormalWidth() / 2.0f;
            float left = 0.0f;
            for (int index = 0; index < indicatorSize; index++) {
                // left advances by each indicator's own width plus the configured space, so the
                // selected pill pushes every later circle right by its extra width.
                if (this.config.getCurrentPosition() == index) {
                    this.mPaint.setStyle(Paint.Style.FILL);
                    // The pill is drawn twice: first in a fixed color over its full bounds, then
                    // in the selected color inset by 1 px on every side. This leaves a 1 px ring
                    // of the first color around it.
                    this.mPaint.setColor(-2135640908);
                    float selectedWidth = left + this.config.getSelectedWidth();
                    canvas.drawRoundRect(left, 0.0f, selectedWidth, normalWidth * 2.0f, normalWidth, normalWidth, this.mPaint);
                    this.mPaint.setColor(this.config.getSelectedColor());
                    float border = 1;
                    canvas.drawRoundRect(left + border, border, (left + this.config.getSelectedWidth()) - border, (normalWidth * 2.0f) - border, normalWidth - border, normalWidth - border, this.mPaint);
                    // Example with a selected width of 28 and a space of 10: a pill starting at
                    // left 0 makes the next indicator start at 38.
                    left = left + this.config.getSelectedWidth() + this.config.getIndicatorSpace();
                } else {
                    // An unselected dot is a 1 px stroked circle followed by a filled circle in
                    // the normal color. Both share the same center and the radius normalWidth - 1,
                    // so the fill covers the inner half of the stroke and the outer half stays
                    // visible as the outline.
                    this.mPaint.setStyle(Paint.Style.STROKE);
                    this.mPaint.setStrokeWidth(1);
                    this.mPaint.setColor(-2135640908);
                    canvas.drawCircle(left + normalWidth, normalWidth, normalWidth - 1, this.mPaint);
                    this.mPaint.setStyle(Paint.Style.FILL);
                    this.mPaint.setColor(this.config.getNormalColor());
                    canvas.drawCircle(left + normalWidth, normalWidth, normalWidth - 1, this.mPaint);
                    // Example continuing from left 38 with radius 7 and space 10: this circle is
                    // centered at 45, and the next indicator starts at 38 + 14 + 10 = 62.
                    left = left + (normalWidth * 2.0f) + this.config.getIndicatorSpace();
                }
            }
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int indicatorSize = this.config.getIndicatorSize();
            // For zero or one page the base measurement is kept, matching onDraw, which draws
            // nothing custom then.
            if (indicatorSize <= 1) {
                return;
            }
            // Width is the gaps between pages, plus one selected pill, plus the full normal widths
            // of the other pages; the height is one normal width. Example: 3 pages, space 10,
            // selected 28 and normal 14 give 2*10 + 28 + 2*14 = 76 by 14. That is exactly where
            // onDraw's last circle ends (62 + 14).
            int normalWidth = (indicatorSize - 1) * this.config.getIndicatorSpace() + this.config.getSelectedWidth() + ((indicatorSize - 1) * this.config.getNormalWidth());
            setMeasuredDimension(normalWidth, this.config.getNormalWidth());
        }

    }

    public interface Listener {
    }

    /**
     * Assigned from outside this class. While it is null, a menu icon click does nothing;
     * otherwise it supplies the activity whose drawer is opened.
     */
    public MainDrawerOpener drawerHost;

    /**
     * View references bound by findViewById in onViewCreated. The update methods and event
     * handlers read them, which is why those handlers are registered only after binding has
     * finished.
     */
    public ImageView menuIcon;
    public View menuUnreadDot;
    public ImageView inviteIcon;
    public ImageView shopIcon;
    public NoticePlayer noticePlayer;
    public Banner banner;
    public ImageView switchBg;
    public FrameLayout switchLayout;
    public ImageView switchIcon;
    public TextView switchText;
    public TextView routeOutText;
    public TextView routeInText;
    public IosLikeToggleButton routeToggle;
    public TextView modeText;
    public LinearLayout serverLayout;
    public ImageView serverIcon;
    public TextView serverNameText;
    public TextView dataUsedText;
    public TextView dataTotalText;
    public TextView vipTimeText;
    public TextView vipLoginText;
    public ImageView vipRefreshIcon;
    public Button shopButton;
    public TextView websiteText;
    public LottieAnimationView lotteryView;
    public Group routeGroup;

    public ScrollView scrollContent;
    public ConstraintLayout contentLayout;
    public ConstraintLayout modeLayout;

    /**
     * Created with a null list in onViewCreated. updateBannerVisibility reads its real count to
     * decide whether the banner is shown at all.
     */
    public BannerAdapter bannerAdapter;

    /**
     * Last value passed to setRefreshing. A click on a status view skips starting another account
     * refresh while it is true.
     */
    public boolean refreshing;
    /**
     * Running infinite rotation of the refresh icon, or null. setRefreshing cancels it before
     * starting another one, so only one animator drives the icon.
     */
    public ObjectAnimator refreshAnimator;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClashStateManager clashManager = ClashStateManager.getInstance();
        // The Activity Result API requires result launchers to be registered before the fragment
        // is started, so this happens in onCreate. The launcher is stored in the manager's
        // launchers map keyed by this fragment, so the manager can find it through the fragment.
        clashManager.launchers.put(this, registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ClashConsentCallback(clashManager, 2)));
        // The observer is given both the manager and this fragment and receives this fragment's
        // lifecycle events.
        getLifecycle().addObserver(new ClashLifecycleObserver(clashManager, this));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Removes exactly what the end of onViewCreated added, so no listener or bus handler
        // touches the view fields of a destroyed view. A recreated view gets fresh registrations
        // in its own onViewCreated.
        ClashStateManager.getInstance().listeners.remove(this);
        ClashServerManager.getInstance().listeners.remove(this);
        SelfRepository.getInstance().getEventBus().unregister(this);
        CommonRepository.getInstance().getEventBus().unregister(this);
        VPNRepository.getInstance().getEventBus().unregister(this);
        VerifyRepository.getInstance().getEventBus().unregister(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        int currentItem = this.banner.getCurrentItem();
        // Re-applies the current page without animation, then reports a page index to the
        // indicator.
        this.banner.setCurrentItem(currentItem, false);
        // The reported index is the page before the current one, wrapping to the last real page.
        // Example: current item 0 with 3 real pages reports 2; current item 2 reports 1.
        int previous = currentItem - 1;
        if (previous < 0) {
            previous = this.banner.getRealCount() - 1;
        }
        this.banner.getIndicator().onPageSelected(previous);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 首页固定状态栏样式, 已处于 RESUMED 时立即应用
        this.lightStatusBar = Boolean.TRUE;
        // The insets controller is a base-class field and may not be set yet, so it is checked for
        // null before the light status bar is applied.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Boolean bool = this.lightStatusBar;
            if (bool != null) {
                WindowInsetsControllerCompat insetsController = this.insetsController;
                if (insetsController != null) {
                    insetsController.setAppearanceLightStatusBars(bool);
                }
            }
        }

        // Binds every view field. All later methods assume these are non-null, so this block must
        // run before any update call or registration below.
        this.scrollContent = (ScrollView) findViewById(R.id.sv_content);
        this.contentLayout = (ConstraintLayout) findViewById(R.id.cl_content);
        this.menuIcon = (ImageView) findViewById(R.id.iv_menu);
        this.menuUnreadDot = findViewById(R.id.vw_menu_unread);
        this.inviteIcon = (ImageView) findViewById(R.id.iv_invite);
        this.shopIcon = (ImageView) findViewById(R.id.iv_shop);
        this.noticePlayer = (NoticePlayer) findViewById(R.id.np_notice);
        this.banner = (Banner) findViewById(R.id.banner);
        this.switchBg = (ImageView) findViewById(R.id.iv_switch_bg);
        this.switchLayout = (FrameLayout) findViewById(R.id.fl_switch);
        this.switchIcon = (ImageView) findViewById(R.id.iv_switch);
        this.switchText = (TextView) findViewById(R.id.tv_switch);
        this.routeOutText = (TextView) findViewById(R.id.tv_route_out);
        this.routeInText = (TextView) findViewById(R.id.tv_route_in);
        this.routeToggle = (IosLikeToggleButton) findViewById(R.id.tb_route);
        this.modeLayout = (ConstraintLayout) findViewById(R.id.cl_mode);
        this.modeText = (TextView) findViewById(R.id.tv_mode);
        this.serverLayout = (LinearLayout) findViewById(R.id.ll_server);
        this.serverIcon = (ImageView) findViewById(R.id.iv_server);
        this.serverNameText = (TextView) findViewById(R.id.tv_server);
        this.dataUsedText = (TextView) findViewById(R.id.tv_data_used);
        this.dataTotalText = (TextView) findViewById(R.id.tv_data_total);
        this.vipTimeText = (TextView) findViewById(R.id.tv_vip_time);
        this.vipLoginText = (TextView) findViewById(R.id.tv_vip_login);
        this.vipRefreshIcon = (ImageView) findViewById(R.id.iv_vip_refresh);
        this.shopButton = (Button) findViewById(R.id.btn_shop);
        this.websiteText = (TextView) findViewById(R.id.tv_website);
        this.routeGroup = (Group) findViewById(R.id.grp_route);
        this.lotteryView = (LottieAnimationView) findViewById(R.id.lav_lottery);

        ViewUtils.setCornerRadius(this.serverIcon, 6.0f);

        // 内容区最小高度与滚动区域高度一致
        this.scrollContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                // The listener removes itself on the first layout pass. The minimum height is
                // therefore set once from the initial scroll height and does not follow later
                // changes to that height.
                scrollContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                contentLayout.setMinHeight(scrollContent.getHeight());
            }

        });

        // The adapter starts with a null data list, so the banner stays hidden until
        // updateBannerVisibility sees a non-zero real count.
        this.bannerAdapter = new BannerAdapter(null);
        // Indicator sizes are converted to pixels here, and BannerIndicator's onDraw and onMeasure
        // work from these pixel values through its config.
        this.banner.setAdapter(this.bannerAdapter).addBannerLifecycleObserver(this)
                .setBannerRound2(SizeUtils.dp2px(29.0f))
                .setIndicator(new BannerIndicator(requireContext(), null, 0))
                .setIndicatorNormalWidth(SizeUtils.dp2px(7.0f))
                .setIndicatorSelectedWidth(SizeUtils.dp2px(14.0f))
                .setIndicatorSpace(SizeUtils.dp2px(5.0f))
                .setIndicatorNormalColor(-2130706433) // rgba(255, 255, 255, 0.5)
                .setIndicatorSelectedColor(-1973791); // rgb(225, 225, 225)
        this.banner.setOnBannerListener(new HomeFragmentHandler(this, 1));

        // Plain clicks go through onClick into onThrottleClick, which branches on the view id. The
        // route toggle reports through onToggleChanged instead.
        this.menuIcon.setOnClickListener(this);
        this.inviteIcon.setOnClickListener(this);
        this.shopIcon.setOnClickListener(this);
        this.switchLayout.setOnClickListener(this);
        this.routeOutText.setOnClickListener(this);
        this.routeInText.setOnClickListener(this);
        this.routeToggle.setToggleChangedListener(this);
        this.modeLayout.setOnClickListener(this);
        this.serverLayout.setOnClickListener(this);
        this.shopButton.setOnClickListener(this);
        this.vipLoginText.setOnClickListener(this);
        this.dataUsedText.setOnClickListener(this);
        this.dataTotalText.setOnClickListener(this);
        this.vipTimeText.setOnClickListener(this);
        this.vipRefreshIcon.setOnClickListener(this);
        this.websiteText.setOnClickListener(this);
        this.lotteryView.setOnClickListener(this);
        this.noticePlayer.setListener(new NoticePlayer.Listener() {

            @Override
            public final void onVisibilityChanged() {
                // The banner's top margin depends on whether the notice strip is shown, so the
                // margin is recomputed whenever that visibility changes.
                updateBannerVisibility();
            }

            @Override
            public final void onNoticeClick(NoticesBean.NoticeBean noticeBean) {
                RouterImpl routerImpl = RouterImpl.getInstance();
                routerImpl.getClass();
                // Opens the notification screen for the clicked notice. The notice is passed as a
                // parcelable extra under the key notification, and the activity is started from
                // the current top activity through RouterImpl.
                Intent intent = new Intent(Utils.getApp(), NotificationActivity.class);
                int requestCode = NotificationActivity.REQUEST_CODE;
                Bundle bundle = new Bundle();
                bundle.putParcelable("notification", noticeBean);
                intent.putExtras(bundle);
                routerImpl.startActivity(ActivityUtils.getTopActivity(), intent, null);
            }

        });
        // Called once here so the initial layout reflects the notice strip and the still-empty
        // adapter.
        updateBannerVisibility();

        VPNRepository.getInstance().getClass();
        // Requests the banner list and delivers the result on the main thread.
        // ConfigManager.bindToLifecycle ties the subscription to ON_DESTROY of this fragment's
        // lifecycle, the success value goes to a HomeFragmentHandler created with this fragment
        // and 0, and errors are shown through the toast service.
        Single bannersSingle = new HttpBuilder("/api/hall/bannersV2").request(BannersV2Bean.class).observeOn(AndroidSchedulers.mainThread());
        Lifecycle.Event event = Lifecycle.Event.ON_DESTROY;
        ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(), event, bannersSingle)).subscribe(new HomeFragmentHandler(this, 0), new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));

        VPNRepository.getInstance().getClass();
        // Snapshot of the cached account and API config at view creation. Either may be null; the
        // update methods below accept null, and the traffic and time updates then leave their
        // texts unchanged.
        AccountInfoBean accountInfo = AccountInfoProxy.getInstance().accountInfo;
        ConfigBean configBean = ApiConfigProxy.getInstance().config;

        // 检查是否需要显示消息标志
        SelfRepository.getInstance().getClass();
        int unreadCount = MessageManager.getInstance().unreadCount;
        // A count of 0 or less hides the dot. onMessageUnreadNumChanged applies the same rule to
        // later counts.
        if (unreadCount > 0) {
            this.menuUnreadDot.setVisibility(View.VISIBLE);
        } else {
            this.menuUnreadDot.setVisibility(View.GONE);
        }
        updateRouteGroupLayout(configBean);
        VPNRepository.getInstance().getClass();
        // The stored route decides which label is bold and which side the toggle is on: route 0
        // means out, and any other value means in.
        updateRouteSelection(VPNRepository.getRoute());
        VPNRepository.getInstance().getClass();
        String vpnMode2 = AppProxy.getInstance().appInfo.getVpnMode2();
        // Only the exact string global selects the global label. Any other value, including null,
        // shows the rule label; onVPNModeChanged uses the same mapping.
        this.modeText.setText(Objects.equals(vpnMode2, "global")
                ? R.string.app_home_mode_global
                : R.string.app_home_mode_rule);
        // Each update is fed the current cached state, so the screen is complete before any event
        // arrives. Later events call the same methods with new values.
        updateServerView();
        updateConnectionView(ClashStateManager.getInstance().connected);
        // VerifyRepository.initialized decides whether updateAccountView shows the login link or
        // the account details.
        updateAccountView(accountInfo, configBean, VerifyRepository.getInstance().initialized);
        updateTrafficView(accountInfo);
        updateVipTimeView(accountInfo);
        updateWebsiteView();
        VPNRepository.getInstance().getClass();
        DescBean desc = LotteryManager.getInstance().desc;
        // The lottery animation is visible only when lottery info exists and its status is true.
        // onLotteryInfoChanged applies the same rule.
        this.lotteryView.setVisibility(desc != null && desc.isStatus() ? View.VISIBLE : View.GONE);
        VPNRepository.getInstance().getClass();
        // Starts the refresh spinner if an account refresh is already running when the view is
        // created.
        setRefreshing(AccountManager.getInstance().refreshing);

        // Registration comes last, so no listener or event handler runs before every view field
        // above is bound.
        ClashStateManager.getInstance().listeners.add(this);
        ClashServerManager.getInstance().listeners.add(this);

        SelfRepository.getInstance().getEventBus().register(this);
        CommonRepository.getInstance().getEventBus().register(this);
        VPNRepository.getInstance().getEventBus().register(this);
        VerifyRepository.getInstance().getEventBus().register(this);
    }

    @Override
    public final void onToggleChanged(IosLikeToggleButton iosLikeToggleButton, boolean select) {
        // Only the route toggle is handled. Checked maps to route 1 and unchecked to route 0,
        // which matches updateRouteSelection.
        if (iosLikeToggleButton.getId() == R.id.tb_route) {
            VPNRepository.getInstance().getClass();
            // When the new side differs from the stored route, the toggle is put back to the
            // stored side and the change waits for the dialog. If the dialog is cancelled, the
            // toggle already shows the stored route. The reverted state equals the stored route,
            // so any callback the revert triggers fails this check and does not reopen the dialog.
            if (VPNRepository.getRoute() != (select ? 1 : 0)) {
                if (this.routeToggle.checked) {
                    this.routeToggle.turnOff(false);
                } else {
                    this.routeToggle.turnOn(false);
                }
                showRouteConfirmDialog(select ? 1 : 0);
            }
        }
    }

    @Override
    public final void onConnectionChanged(boolean connected) {
        updateConnectionView(connected);
    }

    @Override
    public final int getNavigationBarViewId() {
        return R.id.vw_navi;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.app_fragment_home;
    }

    @Override
    public final int getStatusBarViewId() {
        return R.id.vw_status;
    }

    /**
     * Nothing on this screen depends on the full server list; only the selected server is shown.
     */
    @Override
    public final void onServerListChanged() {
    }

    @Override
    public final void onSelectedServerChanged() {
        updateServerView();
    }

    public final void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;

        // Turning refresh on always restarts the spin from 0 degrees, cancelling any running
        // animator first. Turning it off cancels the animator and resets the rotation, so the icon
        // never stays tilted.
        if (refreshing) {
            if (this.refreshAnimator != null) {
                this.refreshAnimator.cancel();
                this.refreshAnimator = null;
                this.vipRefreshIcon.setRotation(0.0f);
            }
            // One full turn every 1000 ms, repeated indefinitely. The linear interpolator keeps
            // the speed constant, so there is no easing at each turn boundary.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.vipRefreshIcon, "rotation", new float[]{0.0f, 360.0f});
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setDuration(1000L);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            this.refreshAnimator = animator;
        } else {
            if (this.refreshAnimator != null) {
                this.refreshAnimator.cancel();
                this.refreshAnimator = null;
                this.vipRefreshIcon.setRotation(0.0f);
            }
        }
        if (refreshing) {
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // While refreshing, a one-second timer is scheduled with its result on the main
            // thread. The result goes to a HomeFragmentHandler created with this fragment and 2,
            // and the timer is bound to ON_DESTROY so it ends with the fragment.
            Single timerSingle = Single.timer(1000L, unit).observeOn(AndroidSchedulers.mainThread());
            Lifecycle.Event event = Lifecycle.Event.ON_DESTROY;
            ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(), event, timerSingle)).subscribe(new HomeFragmentHandler(this, 2), new ToastErrorConsumer(CentralHub.getService(IToast.class), 13));
        }
    }

    public final void showRouteConfirmDialog(int route) {
        // Route 0 selects the out wording and any other value the in wording, matching
        // updateRouteSelection. The route is captured by the confirm callback, so setRoute runs
        // only when the user confirms.
        CommonWhiteDialog commonWhiteDialog = new CommonWhiteDialog(requireActivity());

        SpanUtils spanUtils = new SpanUtils();
        // The message is assembled piece by piece: a prefix, the bold target route name, its intro
        // and a suffix at size 14, then a blank line, then a second tip at size 12. After each
        // append, the code sets the style fields for that piece.
        spanUtils.append(getString(R.string.app_home_confirm_change_route_tip_prefix));
        spanUtils.foregroundColor = ContextCompat.getColor(requireContext(), R.color.uikit_color_third_text);
        spanUtils.fontSize = SizeUtils.dp2px(14.0f);

        spanUtils.append(getString(route == 0 ? R.string.app_home_route_out : R.string.app_home_route_in));
        spanUtils.foregroundColor = ContextCompat.getColor(requireContext(), R.color.uikit_color_important);
        spanUtils.fontSize = SizeUtils.dp2px(14.0f);
        spanUtils.bold = true;
        spanUtils.append(getString(route == 0 ? R.string.app_route_dialog_out_intro : R.string.app_route_dialog_in_intro));
        spanUtils.foregroundColor = ContextCompat.getColor(requireContext(), R.color.uikit_color_important);
        spanUtils.fontSize = SizeUtils.dp2px(14.0f);

        spanUtils.append(getString(R.string.app_home_confirm_change_route_tip_suffix));
        spanUtils.foregroundColor = ContextCompat.getColor(requireContext(), R.color.uikit_color_third_text);
        spanUtils.fontSize = SizeUtils.dp2px(14.0f);

        // The blank-line separator is appended without any style fields set after it.
        spanUtils.append("\n\n");

        spanUtils.append(getString(R.string.app_home_confirm_change_route_tip_second));
        spanUtils.foregroundColor = ContextCompat.getColor(requireContext(), R.color.uikit_color_third_text);
        spanUtils.fontSize = SizeUtils.dp2px(12.0f);

        commonWhiteDialog.setContent(spanUtils.create());
        commonWhiteDialog.alignContentStart();
        commonWhiteDialog.listener = new CommonWhiteDialog.CommonWhiteDialogListener() {

            @Override
            public final void onCancel(CommonWhiteDialog commonWhiteDialog) {
                // Cancel only dismisses. Nothing else changes, so the toggle keeps showing the
                // stored route.
                commonWhiteDialog.dismiss();
            }

            @Override
            public final void onConfirm(CommonWhiteDialog commonWhiteDialog) {
                commonWhiteDialog.dismiss();
                VPNRepository.getInstance().getClass();
                VPNRepository.setRoute(route);
            }

        };
        commonWhiteDialog.show();
    }

    /**
     * msgRes is the string resource shown as the message. Confirming dismisses the dialog and
     * opens the shop; cancelling only dismisses it.
     */
    public final void showShopDialog(int msgRes) {
        CommonWhiteDialog commonWhiteDialog = new CommonWhiteDialog(requireActivity());
        commonWhiteDialog.setContent(getString(msgRes));
        commonWhiteDialog.setConfirmText(getString(R.string.app_home_shop));
        commonWhiteDialog.listener = new CommonWhiteDialog.CommonWhiteDialogListener() {

            @Override
            public final void onCancel(CommonWhiteDialog commonWhiteDialog) {
                commonWhiteDialog.dismiss();
            }

            @Override
            public final void onConfirm(CommonWhiteDialog commonWhiteDialog) {
                commonWhiteDialog.dismiss();
                RouterImpl.getInstance().openShop();
            }
        };
        commonWhiteDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountChanged(AccountChangedEvent accountChangedEvent) {
        AccountInfoBean accountInfo = accountChangedEvent.accountInfo;
        updateAccountView(accountInfo, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
        updateTrafficView(accountInfo);
        updateVipTimeView(accountInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountTimeExpired(AccountTimeExpiredEvent accountTimeExpiredEvent) {
        VPNRepository.getInstance().getClass();
        AccountInfoBean accountInfo = AccountInfoProxy.getInstance().accountInfo;
        updateAccountView(accountInfo, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
        updateVipTimeView(accountInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountTrafficOver(AccountTrafficOverEvent accountTrafficOverEvent) {
        VPNRepository.getInstance().getClass();
        AccountInfoBean accountInfo = AccountInfoProxy.getInstance().accountInfo;
        updateAccountView(accountInfo, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
        updateTrafficView(accountInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiConfigChanged(ApiConfigChangedEvent apiConfigChangedEvent) {
        ConfigBean config = apiConfigChangedEvent.config;
        VPNRepository.getInstance().getClass();
        AccountInfoBean accountInfo = AccountInfoProxy.getInstance().accountInfo;
        updateAccountView(accountInfo, config, VerifyRepository.getInstance().initialized);
        updateRouteGroupLayout(config);
    }

    @Override
    public final void onClick(View view) {
        // Delegates to the interface's default onClick. The per-view actions live in
        // onThrottleClick.
        ThrottleClickListener.super.onClick(view);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogin(LoginEvent loginEvent) {
        VPNRepository.getInstance().getClass();
        updateAccountView(AccountInfoProxy.getInstance().accountInfo, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogout(LogoutEvent logoutEvent) {
        VPNRepository.getInstance().getClass();
        updateAccountView(AccountInfoProxy.getInstance().accountInfo, ApiConfigProxy.getInstance().config, VerifyRepository.getInstance().initialized);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLotteryInfoChanged(LotteryInfoChangedEvent lotteryInfoChangedEvent) {
        // Same rule as at view creation: the animation is visible only for non-null info whose
        // status is true.
        DescBean desc = lotteryInfoChangedEvent.desc;
        boolean visible = false;
        LottieAnimationView lottieAnimationView = this.lotteryView;
        if (desc != null) {
            if (desc.isStatus()) {
                visible = true;
            }
        }
        lottieAnimationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageUnreadNumChanged(MessageUnreadNumChangedEvent messageUnreadNumChangedEvent) {
        int unreadCount = messageUnreadNumChangedEvent.unreadNum;
        if (unreadCount > 0) {
            this.menuUnreadDot.setVisibility(View.VISIBLE);
        } else {
            this.menuUnreadDot.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRouteChanged(RouteChangedEvent routeChangedEvent) {
        // The event's route goes through the same selection update used at view creation.
        updateRouteSelection(routeChangedEvent.route);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerConfigChanged(ServerConfigChangedEvent serverConfigChangedEvent) {
        // The website text depends only on the server config, so nothing else is refreshed here.
        updateWebsiteView();
    }

    @Override
    public final void onThrottleClick(View view) {
        // Branches on the clicked view's id. Every branch returns or is the last one, so at most
        // one action runs per click.
        int id = view.getId();
        if (id == R.id.iv_menu) {
            MainDrawerOpener mainDrawerOpener = this.drawerHost;
            // With no drawer host set, the menu click is ignored.
            if (mainDrawerOpener != null) {
                DrawerLayout drawerLayout = mainDrawerOpener.activity.drawerLayout;
                drawerLayout.openDrawer(GravityCompat.START);
                return;
            }
            return;
        }
        if (id == R.id.iv_invite) {
            RouterImpl.getInstance().openInvite();
            return;
        }
        // The shop icon and the shop button lead to the same destination.
        if (id == R.id.iv_shop || id == R.id.btn_shop) {
            RouterImpl.getInstance().openShop();
            return;
        }
        if (id == R.id.fl_switch) {
            // Until verification has completed, the switch only runs the login check, here with no
            // follow-up action, and never reaches connect or disconnect.
            if (!VerifyRepository.getInstance().initialized) {
                CheckLoginManager checkLoginManager = CheckLoginManager.getInstance();
                checkLoginManager.getClass();

                AndroidLifecycleScopeProvider androidLifecycleScopeProvider = AndroidLifecycleScopeProvider
                        .from(getLifecycle(), Lifecycle.Event.ON_DESTROY);
                CheckLoginManager.checkLogin(androidLifecycleScopeProvider, null);
                return;
            }
            // When already connected, the switch disconnects. Success is consumed by an empty
            // consumer and failures are toasted. The switch's look changes through
            // onConnectionChanged, not here.
            if (ClashStateManager.getInstance().connected) {
                Single disconnectSingle = ConfigManager.toSingle(ClashStateManager.getInstance().disconnect()).observeOn(AndroidSchedulers.mainThread());
                Lifecycle.Event event = Lifecycle.Event.ON_DESTROY;
                IToast iToast = CentralHub.getService(IToast.class);
                iToast.getClass();
                ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(), event, disconnectSingle))
                        .subscribe(Functions.emptyConsumer(), new ToastErrorConsumer(iToast, 13));
                return;
            }
            VPNRepository.getInstance().getClass();
            // Connecting needs a cached account. The checks below stop at the first failure and
            // show either a toast or the shop dialog.
            AccountInfoBean accountInfo = AccountInfoProxy.getInstance().accountInfo;
            if (accountInfo == null) {
                CentralHub.getService(IToast.class).showStringRes(R.string.app_home_connect_error_account_info_null);
                return;
            }
            // Billing types 0 and 2 need a valid expiry time, and types 1 and 2 need valid
            // traffic, so type 2 must pass both checks. Example: type 2 with a valid time but no
            // traffic left passes this check and stops at the traffic dialog.
            if (accountInfo.getBilling_type() == 0 || accountInfo.getBilling_type() == 2) {
                if (!accountInfo.isExpireTimeValid()) {
                    showShopDialog(R.string.app_home_connect_error_vip_expire);
                    return;
                }
            }
            if (accountInfo.getBilling_type() == 1 || accountInfo.getBilling_type() == 2) {
                if (!accountInfo.isTrafficValid()) {
                    showShopDialog(R.string.app_home_connect_error_traffic_over);
                    return;
                }
            }
            ClashStateManager clashManager = ClashStateManager.getInstance();
            // Connects through the manager's connector with a ClashStateAction built from 5, the
            // manager and this fragment. Errors go to an InviteActionDispatcher created with 6
            // rather than to the toast consumer.
            Single connectSingle = ConfigManager.toSingle(clashManager.connector.connect(new ClashStateAction(5, clashManager, this))).observeOn(AndroidSchedulers.mainThread());
            Lifecycle.Event event = Lifecycle.Event.ON_DESTROY;
            ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(), event, connectSingle))
                    .subscribe(Functions.emptyConsumer(), new InviteActionDispatcher(6));
            return;
        }
        if (id == R.id.tv_route_out) {
            // The out label acts only while the toggle sits on the in side. If the stored route is
            // already 0, the toggle is moved back to match it; otherwise the switch to route 0
            // must be confirmed first.
            if (this.routeToggle.checked) {
                VPNRepository.getInstance().getClass();
                if (VPNRepository.getRoute() == 0) {
                    this.routeToggle.turnOff(false);
                    return;
                } else {
                    showRouteConfirmDialog(0);
                    return;
                }
            }
            return;
        }
        if (id == R.id.tv_route_in) {
            // Mirror of the out label: it acts only while the toggle is off. It realigns the
            // toggle when the stored route is already 1, and otherwise asks to confirm route 1.
            if (!this.routeToggle.checked) {
                VPNRepository.getInstance().getClass();
                if (VPNRepository.getRoute() == 1) {
                    this.routeToggle.turnOn(false);
                    return;
                } else {
                    showRouteConfirmDialog(1);
                    return;
                }
            }
            return;
        }
        if (id == R.id.cl_mode) {
            FragmentActivity activity = requireActivity();
            VPNRepository.getInstance().getClass();
            String vpnMode2 = AppProxy.getInstance().appInfo.getVpnMode2();
            // The dialog is given the current mode string read from the app info. Its listener is
            // an InviteActionDispatcher created with 8.
            ProxyModeDialog proxyModeDialog = new ProxyModeDialog(activity, vpnMode2);
            proxyModeDialog.listener = new InviteActionDispatcher(8);
            proxyModeDialog.show();
            return;
        }
        if (id == R.id.ll_server) {
            RouterImpl routerImpl = RouterImpl.getInstance();
            routerImpl.getClass();
            Application application = Utils.getApp();

            Intent intent = new Intent(application, ServerListActivity.class);
            routerImpl.startActivity(ActivityUtils.getTopActivity(), intent, null);
            return;
        }
        if (id == R.id.tv_vip_login) {
            // Runs the login flow on the main thread, bound to ON_DESTROY. Success is consumed by
            // an empty consumer, and errors go to an InviteActionDispatcher created with 7.
            Single loginSingle = LoginManager.getInstance().login().observeOn(AndroidSchedulers.mainThread());
            Lifecycle.Event event = Lifecycle.Event.ON_DESTROY;
            ((SingleSubscribeProxy) ConfigManager.bindToLifecycle(getLifecycle(), event, loginSingle))
                    .subscribe(Functions.emptyConsumer(), new InviteActionDispatcher(7));
            return;
        }

        boolean otherView = id != R.id.tv_data_used && id != R.id.tv_data_total &&
                id != R.id.tv_vip_time && id != R.id.iv_vip_refresh;
        // Only the four status views refresh the account.
        if (!otherView) {
            // A click while a refresh is already running is ignored. Otherwise the refresh is
            // started, and the spinner follows the AccountManager.refreshing value read
            // immediately afterwards.
            if (!this.refreshing) {
                VPNRepository.getInstance().getClass();
                AccountManager.getInstance().refreshAccountInfo();
                VPNRepository.getInstance().getClass();
                setRefreshing(AccountManager.getInstance().refreshing);
                return;
            }
            return;
        }

        if (id == R.id.tv_website) {
            CommonRepository.getInstance().getClass();
            // The click opens the full stored address with its scheme, while updateWebsiteView
            // shows it without the scheme. An empty value does nothing.
            String officialWebsite = ServerConfigProxy.getInstance().serverConfig.getData().getOfficialWebsite();
            if (!TextUtils.isEmpty(officialWebsite)) {
                RouterImpl.getInstance().openBrowser(officialWebsite);
                return;
            }
            return;
        }
        if (id == R.id.lav_lottery) {
            CheckLoginManager checkLoginManager2 = CheckLoginManager.getInstance();
            // The lottery action runs behind the login check, with a FragmentActionConsumer
            // created with this fragment and 3 as the follow-up.
            FragmentActionConsumer lotteryAction = new FragmentActionConsumer(this, 3);
            checkLoginManager2.getClass();
            AndroidLifecycleScopeProvider androidLifecycleScopeProvider = AndroidLifecycleScopeProvider
                    .from(getLifecycle(), Lifecycle.Event.ON_DESTROY);
            CheckLoginManager.checkLogin(androidLifecycleScopeProvider, lotteryAction);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVPNModeChanged(VPNModeChangedEvent vPNModeChangedEvent) {
        String mode = vPNModeChangedEvent.mode;
        this.modeText.setText(Objects.equals(mode, "global")
                ? R.string.app_home_mode_global
                : R.string.app_home_mode_rule);
    }

    /**
     * Lays out the account area by billing type: 0 shows the expiry time, 1 the traffic, and 2
     * both. Each is replaced by the login link while initialized is false. The type comes from the
     * account, otherwise from the config, otherwise 0. The refresh icon is re-anchored every time
     * to the time text or the data total, so it sits after whichever is shown.
     */
    public final void updateAccountView(AccountInfoBean accountInfoBean, ConfigBean configBean,
            boolean initialized) {
        // The route group is shown only when the config offers more than one route, the same rule
        // updateRouteGroupLayout uses.
        boolean multiRoute = configBean != null && configBean.getAvailable_routes().size() > 1;
        Group group = this.routeGroup;
        int visibility = multiRoute ? View.VISIBLE : View.GONE;
        group.setVisibility(visibility);

        int billingType = 0;
        if (accountInfoBean == null) {
            if (configBean != null) {
                billingType = configBean.getBilling_type();
            }
        } else {
            billingType = accountInfoBean.getBilling_type();
        }
        if (billingType != 0) {
            if (billingType == 1) {
                this.vipTimeText.setVisibility(View.GONE);
                if (initialized) {
                    this.vipLoginText.setVisibility(View.GONE);
                    this.dataUsedText.setVisibility(View.VISIBLE);
                    this.dataTotalText.setVisibility(View.VISIBLE);
                    this.vipRefreshIcon.setVisibility(View.VISIBLE);
                } else {
                    this.vipLoginText.setVisibility(View.VISIBLE);
                    this.dataUsedText.setVisibility(View.GONE);
                    this.dataTotalText.setVisibility(View.GONE);
                    this.vipRefreshIcon.setVisibility(View.GONE);
                }
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.vipRefreshIcon.getLayoutParams();
                layoutParams.startToEnd = R.id.tv_data_total;
                layoutParams.topToTop = R.id.tv_data_total;
                layoutParams.bottomToBottom = R.id.tv_data_total;
                this.vipRefreshIcon.setLayoutParams(layoutParams);
            } else if (billingType != 2) {
                String str = "Wrong billing type: " + billingType;
                CommonUtil.reportError(str);
            } else {
                if (initialized) {
                    this.vipLoginText.setVisibility(View.GONE);
                    this.vipRefreshIcon.setVisibility(View.VISIBLE);
                    // When an account has an invalid time or invalid traffic, only one status is
                    // shown. An expired time takes precedence and shows just the time text at zero
                    // top margin; otherwise just the traffic text is shown. Both paths return
                    // before the shared margin and anchor code below.
                    if (accountInfoBean != null && (!accountInfoBean.isExpireTimeValid() || !accountInfoBean.isTrafficValid())) {
                        if (!accountInfoBean.isExpireTimeValid()) {
                            this.dataUsedText.setVisibility(View.GONE);
                            this.dataTotalText.setVisibility(View.GONE);
                            this.vipTimeText.setVisibility(View.VISIBLE);
                            ViewUtils.setMarginTop(this.vipTimeText, 0.0f);
                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.vipRefreshIcon.getLayoutParams();
                            layoutParams.startToEnd = R.id.tv_vip_time;
                            layoutParams.topToTop = R.id.tv_vip_time;
                            layoutParams.bottomToBottom = R.id.tv_vip_time;
                            this.vipRefreshIcon.setLayoutParams(layoutParams);
                            return;
                        }
                        this.dataUsedText.setVisibility(View.VISIBLE);
                        this.dataTotalText.setVisibility(View.VISIBLE);
                        this.vipTimeText.setVisibility(View.GONE);
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.vipRefreshIcon.getLayoutParams();
                        layoutParams.startToEnd = R.id.tv_data_total;
                        layoutParams.topToTop = R.id.tv_data_total;
                        layoutParams.bottomToBottom = R.id.tv_data_total;
                        this.vipRefreshIcon.setLayoutParams(layoutParams);
                        return;
                    }
                    // Reached when both time and traffic are valid, or when there is no cached
                    // account: all three texts are shown.
                    this.dataUsedText.setVisibility(View.VISIBLE);
                    this.dataTotalText.setVisibility(View.VISIBLE);
                    this.vipTimeText.setVisibility(View.VISIBLE);
                } else {
                    this.vipLoginText.setVisibility(View.VISIBLE);
                    this.dataUsedText.setVisibility(View.GONE);
                    this.dataTotalText.setVisibility(View.GONE);
                    this.vipTimeText.setVisibility(View.GONE);
                    this.vipRefreshIcon.setVisibility(View.GONE);
                }
                // The top margin of 4 separates the time text from the traffic line when both are
                // visible. The single-status layouts use 0.
                ViewUtils.setMarginTop(this.vipTimeText, 4.0f);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.vipRefreshIcon.getLayoutParams();
                layoutParams.startToEnd = R.id.tv_vip_time;
                layoutParams.topToTop = R.id.tv_vip_time;
                layoutParams.bottomToBottom = R.id.tv_vip_time;
                this.vipRefreshIcon.setLayoutParams(layoutParams);
            }
        } else {
            // Type 0 never shows traffic, and its refresh icon always anchors to the time text.
            this.dataUsedText.setVisibility(View.GONE);
            this.dataTotalText.setVisibility(View.GONE);
            if (initialized) {
                this.vipLoginText.setVisibility(View.GONE);
                this.vipTimeText.setVisibility(View.VISIBLE);
                this.vipRefreshIcon.setVisibility(View.VISIBLE);
            } else {
                this.vipLoginText.setVisibility(View.VISIBLE);
                this.vipTimeText.setVisibility(View.GONE);
                this.vipRefreshIcon.setVisibility(View.GONE);
            }
            ViewUtils.setMarginTop(this.vipTimeText, 0.0f);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.vipRefreshIcon.getLayoutParams();
            layoutParams.startToEnd = R.id.tv_vip_time;
            layoutParams.topToTop = R.id.tv_vip_time;
            layoutParams.bottomToBottom = R.id.tv_vip_time;
            this.vipRefreshIcon.setLayoutParams(layoutParams);
        }
    }

    public final void updateConnectionView(boolean isConnect) {
        // The selected state on the background, icon and text gives them their connected look, and
        // the label switches between disconnect and connect.
        this.switchBg.setSelected(isConnect);
        this.switchIcon.setSelected(isConnect);
        this.switchText.setSelected(isConnect);
        this.switchText.setText(isConnect ? R.string.app_home_disconnect
                : R.string.app_home_connect);
    }

    public final void updateTrafficView(AccountInfoBean accountInfoBean) {
        // A null account leaves the texts unchanged. When traffic is invalid, the used text shows
        // the over message, the total is cleared and the used text is disabled.
        if (accountInfoBean != null) {
            if (accountInfoBean.isTrafficValid()) {
                // The used amount comes from getTotalTraffic and the limit from
                // getTransfer_enable, both passed through StringUtil.formatTraffic. The slash
                // prefix makes the two texts read as used/limit.
                this.dataUsedText.setText(StringUtil.formatTraffic(accountInfoBean.getTotalTraffic()));
                this.dataTotalText.setText(
                        "/".concat(StringUtil.formatTraffic(accountInfoBean.getTransfer_enable())));
                this.dataUsedText.setEnabled(true);
            } else {
                this.dataUsedText.setText(R.string.app_home_vip_traffic_over);
                this.dataTotalText.setText("");
                this.dataUsedText.setEnabled(false);
            }
        }
    }

    public final void updateVipTimeView(AccountInfoBean accountInfoBean) {
        if (accountInfoBean != null) {
            // Lifelong VIP skips the expiry comparison and always shows its own text, enabled.
            if (accountInfoBean.isLifelongVip()) {
                this.vipTimeText.setText(getString(R.string.app_home_vip_lifelong));
                this.vipTimeText.setEnabled(true);
            } else {
                long expireTime = accountInfoBean.getExpire_time_v2();
                CommonRepository.getInstance().getClass();
                // The remaining time is measured against CommonRepository's server time, not the
                // device clock. expireTime is also passed to new Date, which reads it as
                // milliseconds since the epoch. A difference of 0 or less shows the expired text
                // and disables the view.
                long diff = expireTime - CommonRepository.getServerTime();
                if (diff > 0) {
                    // The expiry is formatted to the minute in the app's language and then
                    // inserted into the localized time string.
                    DateFormat simpleDateFormat =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm", LanguageUtils.getAppContextLanguage());
                    String expireText = simpleDateFormat.format(new Date(expireTime));
                    String timeText = getString(R.string.app_home_vip_time);
                    String formatString = I18nUtil.format(timeText, expireText);
                    this.vipTimeText.setText(formatString);
                    this.vipTimeText.setEnabled(true);
                } else {
                    this.vipTimeText.setText(R.string.app_home_vip_time_expire);
                    this.vipTimeText.setEnabled(false);
                }
            }
        }
    }

    public final void updateBannerVisibility() {
        // The banner gets a top margin of 10 only when the notice strip is not GONE. It stays
        // hidden while the adapter has no items.
        if (this.noticePlayer.getVisibility() == View.GONE) {
            ViewUtils.setMarginTop(this.banner, 0.0f);
        } else {
            ViewUtils.setMarginTop(this.banner, 10.0f);
        }
        banner.setVisibility(this.bannerAdapter.getRealCount() != 0 ? View.VISIBLE : View.GONE);
    }

    public final void updateRouteSelection(int route) {
        // Route 0 highlights the out label and turns the toggle off. Any other value highlights
        // the in label and turns the toggle on, matching the checked-means-1 mapping in
        // onToggleChanged.
        if (route == 0) {
            this.routeOutText.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.uikit_color_primary));
            this.routeOutText.setTypeface(null, Typeface.BOLD);
            this.routeInText.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.uikit_color_third_text));
            this.routeInText.setTypeface(null, Typeface.NORMAL);
            this.routeToggle.turnOff(false);
        } else {
            this.routeOutText.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.uikit_color_third_text));
            this.routeOutText.setTypeface(null, Typeface.NORMAL);
            this.routeInText.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.uikit_color_primary));
            this.routeInText.setTypeface(null, Typeface.BOLD);
            this.routeToggle.turnOn(false);
        }
    }

    public final void updateServerView() {
        Pair<ClashServerManager.AppServersBean.LabelBean, ClashServerManager.AppServersBean.LabelBean.FilterBean.NodeBean> selected =
                ClashServerManager.getInstance().getSelectedServer();
        // With no selected server, the icon is hidden and the generic server label is shown.
        if (selected == null) {
            this.serverIcon.setVisibility(View.GONE);
            this.serverNameText.setText(R.string.app_home_server);
        } else {
            // The old drawable is removed and the view is passed to ImageUtil.clear before
            // anything new is shown. This keeps the previous server's icon from remaining when the
            // new label has no icon.
            this.serverIcon.setImageDrawable(null);
            ImageUtil.getInstance();
            Context context = requireContext();
            ImageView imageView = this.serverIcon;
            ImageUtil.clear(context, imageView);

            ClashServerManager.AppServersBean.LabelBean labelFirst = selected.first;
            // A bundled icon resource takes precedence over an icon URL. With neither one, the
            // icon is hidden.
            if (labelFirst.iconRes != null) {
                this.serverIcon.setVisibility(View.VISIBLE);
                this.serverIcon.setImageResource(selected.first.iconRes);
            } else if (!TextUtils.isEmpty(labelFirst.iconUrl)) {
                this.serverIcon.setVisibility(View.VISIBLE);
                ImageUtil.getInstance().load(requireContext(), selected.first.iconUrl, this.serverIcon, 0);
            } else {
                this.serverIcon.setVisibility(View.GONE);
            }
            this.serverNameText.setText(selected.second.name);
        }
    }

    public final void updateRouteGroupLayout(ConfigBean configBean) {
        // The route group and the mode margin change together. One or fewer routes, or no config,
        // hide the group and give the mode row a top margin of 58; otherwise the group shows and
        // the margin is 40.
        if (configBean == null || configBean.getAvailable_routes().size() <= 1) {
            this.routeGroup.setVisibility(View.GONE);
            ViewUtils.setMarginTop(this.modeLayout, 58.0f);
        } else {
            this.routeGroup.setVisibility(View.VISIBLE);
            ViewUtils.setMarginTop(this.modeLayout, 40.0f);
        }
    }

    public final void updateWebsiteView() {
        String string;
        CommonRepository.getInstance().getClass();
        String officialWebsite = ServerConfigProxy.getInstance().serverConfig.getData().getOfficialWebsite();
        if (TextUtils.isEmpty(officialWebsite)) {
            this.websiteText.setVisibility(View.GONE);
        } else {
            this.websiteText.setVisibility(View.VISIBLE);
            if (officialWebsite.startsWith("https://")) {
                officialWebsite = officialWebsite.substring(8);
            } else if (officialWebsite.startsWith("http://")) {
                officialWebsite = officialWebsite.substring(7);
            }
            string = I18nUtil.format(getString(R.string.app_home_website), officialWebsite);
            this.websiteText.setText(string);
        }
    }

}
