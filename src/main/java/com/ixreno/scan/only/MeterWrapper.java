/*
 * Plain mutable record for one scanned meter. Display strings for name, MAC, RSSI, time and scan
 * count sit beside numeric readings, and scanedtimes starts at 1.
 */
package com.ixreno.scan.only;

public class MeterWrapper{ 
 public String name; 
 public String mac;
 public Integer imgRes;  	
 public byte[] m_data = new byte[20];
 public float  hz;
 public int	year,month,date,day,hh,mm,ss;
 public float	a=0.0f;
 public float  voltage=0.0f;
 public float  kWh=0.0f;
 public float  watt=0.0f;
 public String   kWh_str;
 public float  pf=0.0f;
 public String  current;
 public String   record_hex;
 public String  rssi_str;
 public String   current_time_date;
 
 public byte   relay_status=0;
 public int    scanedtimes=1;
 public String scaned_times;
 MeterWrapper()
 {
 }
}
