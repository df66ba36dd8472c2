/*
 * Pairs a status with a raw Map of generated images. Both are held in final fields, and the map is
 * stored as given.
 */
package com.renletro.result;

import java.util.Map;

/** 身份证正反面图片的生成结果：data 中 "cardon"、"cardoff" 为两张图片文件 */
public class CardImageResult {
	private final ResultStatus status;
	private final Map data;

	public CardImageResult(ResultStatus status, Map data) {
		this.status = status;
		this.data = data;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public Map getData() {
		return data;
	}
}
