/*
 * Holds a decoded update reply as public string fields plus a nested market record.
 * UpdateInfoParser fills it through setters and UpdateManager reads it. It is Serializable so
 * UpdateManager can place it in a Bundle for UpdateDialog, and the nested class must be
 * Serializable too because it is written along with the outer object. Most values stay as received
 * text, so readers convert them, for example parsing code as an int.
 */
package com.dalsaria.update.model;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

	public String appkey;
	public String new_version;
	/**
	 * The server's version code as text. UpdateManager parses it with Integer.parseInt and
	 * compares it with the installed version code.
	 */
	public String code;
	public String channel;
	/**
	 * UpdateManager compares this with "Yes" exactly, and only that value lets an update be
	 * offered.
	 */
	public String update;
	public String detail_url;
	public String dbsc_downurl;
	public String app_name;
	public String apk_url;
	public String size;
	public String update_log;
	public String update_mdl;
	public String is_mkt_upt;
	public String fromdb;
	public String reurl;
	public String reurl2;
	public String update_time;
	public String appid;
	public String md5v;
	public String appico;
	/**
	 * The only numeric top-level field. The parser fills it with optInt, so a missing or
	 * non-numeric value becomes 0.
	 */
	public int content_length;
	/**
	 * The parser always sets this, even when the reply has no nested market object. In that case
	 * its fields keep the optString and optInt defaults.
	 */
	public MarketInfo dangbeimarket;




	/**
	 * Used by the parser, which creates an empty object and then fills every field through
	 * setters.
	 */
	public UpdateInfo(){}


	/**
	 * Same download details as the top-level fields (id, size, URLs, checksum), read from the
	 * nested market object, plus a package name.
	 */
	public static class MarketInfo implements Serializable {
		public String appid;
		public int content_length;
		public String dbsc_downurl;
		public String md5v;
		public String reurl;
		public String reurl2;
		public String dbpackage;

		public void setContentLength(int content_l) {
			content_length = content_l;
		}

		public void setDbscDownurl(String sc_url) {
			dbsc_downurl = sc_url;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

		public void setReurl(String reurl) {
			this.reurl = reurl;
		}

		public void setReurl2(String reurl2) {
			this.reurl2 = reurl2;
		}

		public void setMd5v(String md5v) {
			this.md5v = md5v;
		}

		public void setDbpackage(String dbpackage) {
			this.dbpackage = dbpackage;
		}

		/**
		 * Returns dbpackage, first replacing it with packageName if it is null or empty. For
		 * example, with dbpackage unset and argument "a.b", it stores "a.b" and returns it, and
		 * later calls keep that value even with a different argument.
		 */
		public String fillDbpackage(String packageName) {
			if (dbpackage == null || dbpackage.length() < 1) {
				this.dbpackage = packageName;
			}
			return dbpackage;
		}
	}

	/**
	 * Callers parse this value as an int, so it must be numeric text before it is compared.
	 */
	public String getCode() {
		return code;
	}

	public void setAppKey(String appkey) {
		this.appkey = appkey;
	}

	public String getUpdate() {
		return update;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDetailUrl() {
		return detail_url;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public void setDbscDownurl(String dbscDownurl) {
		this.dbsc_downurl = dbscDownurl;
	}

	public String getUpdateLog() {
		return update_log;
	}

	public String getUpdateMdl() {
		return update_mdl;
	}

	public void setNewVersion(String new_version) {
		this.new_version = new_version;
	}

	public void setApkUrl(String apk_url) {
		this.apk_url = apk_url;
	}
	public MarketInfo getMarket() {
		return dangbeimarket;
	}
	public void setSize(String size) {
		this.size = size;
	}

	public void setUpdateLog(String update_log) {
		this.update_log = update_log;
	}

	public void setUpdateMdl(String update_mdl) {
		this.update_mdl = update_mdl;
	}

	public void setUpdateTime(String update_time) {
		this.update_time = update_time;
	}

	public void setReurl(String reurl) {
		this.reurl = reurl;
	}

	public void setReurl2(String reurl2) {
		this.reurl2 = reurl2;
	}

	public void setMd5v(String md5v) {
		this.md5v = md5v;
	}

	public void setContentLength(int content_l) {
		content_length = content_l;
	}

	public String getNewVersion() {
		return new_version;
	}

	public String getSize() {
		return size;
	}

	public void setDetailUrl(String detail_url) {
		this.detail_url = detail_url;
	}

	public void setAppName(String app_name) {
		this.app_name = app_name;
	}

	public String getIsMktUpt() {
		return is_mkt_upt;
	}

	public String getFromdb() {
		return fromdb;
	}

	public void setIsMktUpt(String is_mkt_upt) {
		this.is_mkt_upt = is_mkt_upt;
	}

	public void setFromdb(String fromdb) {
		this.fromdb = fromdb;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setAppico(String icon){
		this.appico=icon;
	}

	public void setMarket(MarketInfo market) {
		this.dangbeimarket = market;
	}

	public String getAppico(){
		return this.appico;
	}

}
