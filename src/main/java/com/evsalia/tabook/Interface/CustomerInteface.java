/*
 * Declares accessors for a customer record: its own id, a customer id and a device id as ints, a
 * uid and a publisher id as Strings.
 */
package com.evsalia.tabook.Interface;

public interface CustomerInteface {

    public int getId();

    public void setId(int id);

    public int getCustomer_id();

    public void setCustomer_id(int customer_id);

    public int getDevice_id();

    public void setDevice_id(int device_id);

    public String getUid();
    public void setUid(String uid);

    public String getPublisher_id();
    public void setPublisher_id(String pub_id);

}
