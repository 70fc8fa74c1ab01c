/*
 * Lists project categories; the first constant reads as a selection prompt rather than a real
 * category.
 */
package com.example.model;

public enum ProjectType {
    请选择项目类型,
    市政,
    房建,
    轨道交通,
    村镇,
    城市风貌,
    城市更新;
}
