/*
 * One page of consultations from the gateway: its fields share the reply's totalPage and list
 * keys, with one Consult per row.
 */
package com.norridex.NorriDexDoctor.module.consult;

import java.util.List;

/**
 * 会话列表的一页：本页的会话和总页数
 */
public class ConsultInfo {
    public int totalPage;
    public List<Consult> list;

    public static class Consult {
        public String patientName;//姓名
        public String department;//科目
        public String complaint;//患者主诉
        public String price;
        public String replyTime;//回复时间
    }
}
