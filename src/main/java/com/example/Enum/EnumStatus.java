package com.example.Enum;

// 枚举状态 对应值
public enum EnumStatus {

    /**
     * Names must equal the AuditStateVal text that RecyclerViewAdapter compares against.
     */
    待回复, 已回复, 已归档, 已作废;
}
