package com.valvalio.common.data;

import java.util.List;

/**
 * 数据集：IData 的列表，toString 输出 JSON 数组文本
 */
@SuppressWarnings("rawtypes")
public interface IDataset extends List {

	/**
	 * Elements must be IData, or the cast in DatasetList throws.
	 */
	public IData getData(int index);
}
