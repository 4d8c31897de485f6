/*
 * Callback that receives one ALLMessagePageData result.
 */
package com.dalsaria.flames.provider.internal.callback;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

public interface MessagePageCallback {
    void onPage(ALLMessagePageData pageData);
}
