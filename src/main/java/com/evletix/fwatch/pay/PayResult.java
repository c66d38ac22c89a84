package com.evletix.fwatch.pay;

/**
 * 描述：充值结果.
 * <p>
 */
public final class PayResult {

	/**
	 * 错误代码.
	 */
	private String code;
	/**
	 * 结果描述.
	 */
	private String message;

	/**
	 * PayResult函数.
	 *
	 * @param code    the code
	 * @param message the message
	 */
	public PayResult(final String code, final String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * 详细.
	 */
	private Detail detail;

	/**
	 * 描述：getDetail函数.
	 *
	 * @return the detail
	 */
	public Detail getDetail() {
		if (detail == null) {
			detail = new Detail();
		}
		return detail;
	}

	/**
	 * 描述：Detail 详细实现.
	 * <p>
	 */
	public final class Detail {

		/**
		 * 充值的键信息.
		 */
		public String key;
		/**
		 * 充值的值信息.
		 */
		public String value;

	}

}
