package unnamed;

/**
 * One purchase rule of the billing catalogue: the numbers and texts of its two messages, its price
 * value, the text shown to the player and how many counted sends complete it.
 */
public final class SmsRule {
    private int maxCount;
    private int value;
    private String primaryText;
    private String primaryNumber;
    private String secondaryText;
    private String secondaryNumber;
    private String text;

    public final int getMaxCount() { return maxCount; }
    public final void setMaxCount(int maxCount) { this.maxCount = maxCount; }
    public final int getValue() { return value; }
    public final void setValue(int value) { this.value = value; }
    public final String getPrimaryText() { return primaryText; }
    public final void setPrimaryText(String primaryText) { this.primaryText = primaryText; }
    public final String getPrimaryNumber() { return primaryNumber; }
    public final void setPrimaryNumber(String primaryNumber) { this.primaryNumber = primaryNumber; }
    public final String getSecondaryText() { return secondaryText; }
    public final void setSecondaryText(String secondaryText) { this.secondaryText = secondaryText; }
    public final String getSecondaryNumber() { return secondaryNumber; }
    public final void setSecondaryNumber(String secondaryNumber) { this.secondaryNumber = secondaryNumber; }
    public final String getText() { return text; }
    public final void setText(String text) { this.text = text; }
}
