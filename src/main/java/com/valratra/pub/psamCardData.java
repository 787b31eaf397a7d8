package com.valratra.pub;

/**
 * PSAM card data as psamRWCard.readMiniSysData fills it: the system records of 7F01/6F01 and the
 * service-agent records of 7F02/6F11.
 */
public class psamCardData {
	public byte type;
	public byte[] apn, user, password;
	public byte[] SMSC, SMSC_bak, FSK_tel, FSK_tel_bak;
	public byte[] master_ip, master_ip_bak, upgrade_ip, upgrade_ipbak;
	public short master_sendport, master_recvport, master_sendport_bak, master_recvport_bak;
	public short upgrade_sendport, upgrade_recvport, upgrade_sendport_bak, upgrade_recvport_bak;
	public byte[] binding_no;
	public byte[] service_id, service_addr, agent_name, service_name, service_tel;
	public byte[] psam_id, date, version, modify_date, modify_name, modify_txt;
	public byte[] user_addr, user_tel;
}
