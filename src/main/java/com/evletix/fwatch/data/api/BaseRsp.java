/*
 * Base of the response types: a nullable result code and an error message. toString prints both,
 * so a result of 0 with no message gives "[result=0, msg=null]".
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * HTTP请求返回消息基类
 * 
 */
public class BaseRsp implements HttpParamModel {
	private static final long serialVersionUID = 1L;

    private Integer result;

	private String err_msg;

	public String getErrMsg() {
		return err_msg;
	}

	public Integer getResult() {
		return result;
	}

	public void setErrMsg(String msg) {
		this.err_msg = msg;
	}

	public void setResult(Integer result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "[" + "result=" + result + ", msg=" + err_msg + "]";
	}

}
