/*
 * Describes the home banners. Each banner has a cover image and one of two targets: an app page or
 * a web page.
 */
package com.calvenia.datacenter.http.modules.base.hall.beans;

import java.util.List;

/**
 * Answer of /api/hall/bannersV2: the home banners. A banner opens an app page (app.jump_path
 * "shop" or "invite") or a web page (browser: jump_type 0 in-app, other external).
 */
public class BannersV2Bean {
	private List<BannerBean> banners;

	public List<BannerBean> getBanners() {
		return banners;
	}

	/**
	 * app and browser are separate objects, and either may be null, so a reader has to check which
	 * one is set before following it.
	 */
	public static class BannerBean {
		private String cover;
		private AppBean app;
		private BrowserBean browser;

		public String getCover() {
			return cover;
		}

		public AppBean getApp() {
			return app;
		}

		public BrowserBean getBrowser() {
			return browser;
		}

		public static class AppBean {
			private String jump_path;

			public String getJump_path() {
				return jump_path;
			}
		}

		public static class BrowserBean {
			private int jump_type;
			private boolean need_login;
			private String jump_path;

			public int getJump_type() {
				return jump_type;
			}

			public boolean isNeed_login() {
				return need_login;
			}

			public String getJump_path() {
				return jump_path;
			}
		}
	}
}
