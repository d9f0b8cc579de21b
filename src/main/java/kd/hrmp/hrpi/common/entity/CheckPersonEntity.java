/* SKELETON */
package kd.hrmp.hrpi.common.entity;

import java.math.*;
import java.util.*;

public class CheckPersonEntity {

    public CheckPersonEntity() {
    }

    public Object getCardNo() {
        throw new UnsupportedOperationException();
    }

    public Object getMail() {
        throw new UnsupportedOperationException();
    }

    public Object getPhone() {
        throw new UnsupportedOperationException();
    }

    public void setCardNo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMail(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setNumber(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPhone(String arg0) {
        throw new UnsupportedOperationException();
    }
}
