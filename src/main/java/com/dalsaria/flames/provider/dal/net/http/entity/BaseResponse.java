package com.dalsaria.flames.provider.dal.net.http.entity;

import java.io.Serializable;

/**
 * 接口的基本应答，统计接口只关心请求是否送达
 */
public class BaseResponse implements Serializable {
}
