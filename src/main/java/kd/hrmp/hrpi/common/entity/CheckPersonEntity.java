package kd.hrmp.hrpi.common.entity;

/**
 * The identifying details of an existing system user that a person check compares new persons
 * with: name, number, identity card number, email and phone.
 */
public class CheckPersonEntity {

    private String name;

    private String number;

    private String cardNo;

    private String mail;

    private String phone;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The identity card number.
     */
    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        return "CheckPersonEntity{name=" + name + ", number=" + number + "}";
    }
}
