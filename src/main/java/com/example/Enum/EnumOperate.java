package com.example.Enum;

// 枚举状态值 操作对应值
public enum EnumOperate {
    /**
     * Constants are matched by toString() against saved strings, so renaming one breaks matching.
     */
    回复, 补充回复, 查看;
}
