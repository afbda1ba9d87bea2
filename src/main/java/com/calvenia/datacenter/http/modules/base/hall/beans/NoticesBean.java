/*
 * Holds the notice list. Each NoticeBean can be passed between Android components as a Parcelable,
 * and both levels have value equality, so two notice lists compare by content.
 */
package com.calvenia.datacenter.http.modules.base.hall.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

/**
 * Answer of /api/hall/notices. A popup notice is shown as a dialog once a day; content is HTML.
 */
public class NoticesBean {
	private List<NoticeBean> notices;

	public List<NoticeBean> getNotices() {
		return notices;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// The lists are compared element by element and in order through NoticeBean.equals; two
		// null lists count as equal.
		return Objects.equals(notices, ((NoticesBean) o).notices);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(notices);
	}

	public static class NoticeBean implements Parcelable {
		private long id;
		private boolean popup;
		private String title;
		private String content;

		public NoticeBean() {
		}

		/**
		 * Fields are read in the exact order writeToParcel writes them: id, popup, title, content.
		 * Changing one method without the other garbles every field after the change.
		 */
		protected NoticeBean(Parcel in) {
			id = in.readLong();
			// popup travels as one byte: 1 for true and 0 for false. Any non-zero byte reads back
			// as true.
			popup = in.readByte() != 0;
			title = in.readString();
			content = in.readString();
		}

		public long getId() {
			return id;
		}

		public boolean isPopup() {
			return popup;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeByte((byte) (popup ? 1 : 0));
			dest.writeString(title);
			dest.writeString(content);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Android looks up this static CREATOR field to rebuild a NoticeBean from a Parcel.
		 */
		public static final Creator<NoticeBean> CREATOR = new Creator<NoticeBean>() {
			@Override
			public NoticeBean createFromParcel(Parcel in) {
				return new NoticeBean(in);
			}

			@Override
			public NoticeBean[] newArray(int size) {
				return new NoticeBean[size];
			}
		};

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			NoticeBean that = (NoticeBean) o;
			// All four fields take part, so a notice whose title or content changed no longer
			// equals the old one.
			return id == that.id && popup == that.popup && Objects.equals(title, that.title)
					&& Objects.equals(content, that.content);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, popup, title, content);
		}
	}
}
