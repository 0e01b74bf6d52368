/**
 * Holds one charge result: destination number, message payload, description, message count and
 * unit price. Setters are package-private, so code outside the package can only read it.
 * SmsConfigLoader.createCharge fills it, and sets destination and payload only on its X-marked
 * path.
 */
public final class SmsConfig {
    private String destination;
    private String payload;
    private String description;
    private int count;
    private int unitPrice;

    public final int getCount() {
        return this.count;
    }

    public final int getUnitPrice() {
        return this.unitPrice;
    }

    public final String getPayload() {
        return this.payload;
    }

    public final String getDestination() {
        return this.destination;
    }

    public final String getDescription() {
        return this.description;
    }

    final void setDestination(String who) {
        this.destination = who;
    }

    final void setPayload(String what) {
        this.payload = what;
    }

    final void setUnitPrice(int price) {
        this.unitPrice = price;
    }

    final void setCount(int count) {
        this.count = count;
    }

    final void setDescription(String desc) {
        this.description = desc;
    }
}
