package com.evletix.fwatch.data.api;

/**
 * 添加习惯结果
 */
public class AddHabitRsp extends BaseRsp {
}
