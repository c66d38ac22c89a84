/*
 * Holds a book listing: a result code and description, a status, a total count, an icon URL and a
 * list of Node entries. Each Node describes one playable item with its content id, name, image
 * URL, play URL, duration text, update time, auth token and two client fields. Only getBookIcon
 * changes what it returns, giving an empty string in place of null.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class Book  implements HttpParamModel{
	
	/**
	 * Non-static inner class, so each Node needs an enclosing Book instance to be created.
	 */
	public class Node  implements HttpParamModel{
		
		private String authToken;
		private String contId;
		private String fileTimeSpan;
		private String imageUrl;
		private String name;
		private String OutRequestSource;
		private String playUrl;
		private String updateTime;
		private String WD_CLIENT_TYPE;
		
		public String getAuthToken() {
			return authToken;
		}
		public String getContId() {
			return contId;
		}
		public String getFileTimeSpan() {
			return fileTimeSpan;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public String getName() {
			return name;
		}
		public String getOutRequestSource() {
			return OutRequestSource;
		}
		public String getPlayUrl() {
			return playUrl;
		}
		public String getUpdateTime() {
			return updateTime;
		}
		public String getWD_CLIENT_TYPE() {
			return WD_CLIENT_TYPE;
		}
		public void setAuthToken(String authToken) {
			this.authToken = authToken;
		}
		public void setContId(String contId) {
			this.contId = contId;
		}
		public void setFileTimeSpan(String fileTimeSpan) {
			this.fileTimeSpan = fileTimeSpan;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setOutRequestSource(String outRequestSource) {
			this.OutRequestSource = outRequestSource;
		}
		public void setPlayUrl(String playUrl) {
			this.playUrl = playUrl;
		}
		public void setUpdateTime(String updateTime) {
			this.updateTime = updateTime;
		}
		public void setWD_CLIENT_TYPE(String wD_CLIENT_TYPE) {
			this.WD_CLIENT_TYPE = wD_CLIENT_TYPE;
		}
		
		
	}

	private String bookIcon;
	private ArrayList<Node> nodes;
	private int resultCode;
	private String resultDesc;
	private int status;
	private int total;
	
	public String getBookIcon() {
		// Returns an empty string in place of a null icon without storing it, so callers can use
		// the result directly while the field itself stays null.
		return bookIcon == null ? "" : bookIcon;
	}
	public ArrayList<Node> getNodes() {
		// Unlike getBookIcon, this returns null when no node list was set.
		return nodes;
	}
	public int getResultCode() {
		return resultCode;
	}
	public String getResultDesc() {
		return resultDesc;
	}
	public int getStatus() {
		return status;
	}
	public int getTotal() {
		return total;
	}
	public void setBookIcon(String bookIcon) {
		this.bookIcon = bookIcon;
	}
	public void setNodes(ArrayList<Node> nodes) {
		this.nodes = nodes;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
}
