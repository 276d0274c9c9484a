package com.sydalix.controller.model.bluetooth;

/**
 * 要发送的数据实体
 */
public class BuleToothSendData {
   /*服务UUID*/
   String serviceUUID;
   /*特征UUID*/
   String characteristicUUID;
   /*value*/
   byte[] value;
}
