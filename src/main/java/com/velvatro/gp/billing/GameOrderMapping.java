/*
 * Holds one cached purchase record: the product id, the order id and the creation time in epoch
 * milliseconds.
 */
package com.velvatro.gp.billing;

public class GameOrderMapping
{
    public String productId;
    public String orderId;
    public long time;

    public GameOrderMapping(){

    }

    public GameOrderMapping(String productId, String orderId){
        this.productId = productId;
        this.orderId = orderId;
        time = System.currentTimeMillis();
    }

}
