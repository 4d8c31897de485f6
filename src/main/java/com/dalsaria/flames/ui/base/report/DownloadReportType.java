/*
 * Enumerates report kinds, each carrying the fixed code string DownloadReporter sends under the
 * type key.
 */
package com.dalsaria.flames.ui.base.report;

/**
 * Kinds of report; code is the "type" the stat server receives.
 */
public enum DownloadReportType {
    /**
     * Changing a code changes what the server records; the constant names themselves are never
     * sent.
     */
    SHOW("show"),
    JUMP_DETAIL("jump_detail"),
    DOWNLOAD("download"),
    INSTALL("install"),
    DOWN_START("down_start"),
    DOWN_SUCCEED("down_succeed"),
    DOWN_ERROR("down_error"),
    DOWN_INSTALL_SUCCEED("down_install_succeed"),
    DOWN_INSTALL_FAILED("down_install_failed");

    private final String code;

    DownloadReportType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
