/*
 * Public-field holder for a share's title, text, link and type code.
 */
package com.evletix.fwatch.data;

public  final class ShareInfo {

	public  String shareTitle;
	public  String shareText;
	public  int shareType;
	public  String shareUrl;

}
