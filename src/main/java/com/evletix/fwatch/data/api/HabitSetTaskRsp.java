package com.evletix.fwatch.data.api;

/**
 * 设置奖励任务结果
 */
public class HabitSetTaskRsp extends BaseRsp {
}
