package com.velrerix.insight.intercept.endpoint.userdefined;

import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Defines an end point by the value of a collection setting:
 * {@code <operation type>;<end point name>;<label pattern>} - the operations of that type
 * whose label matches the (whole) regular expression are the end point of that name, e.g.
 * {@code HTTP;Owners;GET /owners/.*}.
 */
public class UserDefinedEndPointAnalyzerDescriptor {
    private final String operationType;
    private final String endPointName;
    private final Pattern labelPattern;
    /**
     * Not part of equals or hashCode.
     */
    private String key;

    UserDefinedEndPointAnalyzerDescriptor(String operationType, String endPointName, Pattern labelPattern) {
        this.operationType = operationType;
        this.endPointName = endPointName;
        this.labelPattern = labelPattern;
    }

    /**
     * @return The descriptor - {@code null} if the value is not of that form
     */
    public static UserDefinedEndPointAnalyzerDescriptor parseCollectionSettingName(String value) {
        // A limit of 3 lets the pattern itself contain ';': "HTTP;Owners;GET /a;b" gives the
        // pattern "GET /a;b".
        String[] parts = value.split(";", 3);
        // Type and name must not be blank, and the pattern must not be empty. The pattern is not
        // trimmed, so spaces at its ends must appear in the label.
        if ((parts.length < 3) || parts[0].isBlank() || parts[1].isBlank() || parts[2].isEmpty()) {
            return null;
        }

        try {
            return new UserDefinedEndPointAnalyzerDescriptor(parts[0].trim(), parts[1].trim(), Pattern.compile(parts[2]));
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    String getOperationType() {
        return operationType;
    }

    String getEndPointName() {
        return endPointName;
    }

    Pattern getLabelPattern() {
        return labelPattern;
    }

    /**
     * @param settingName The name of the collection setting the descriptor comes from
     */
    public void setKey(String settingName) {
        key = settingName;
    }

    /**
     * Descriptors are equal when they define the same end point, whatever setting they come from
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserDefinedEndPointAnalyzerDescriptor)) {
            return false;
        }

        UserDefinedEndPointAnalyzerDescriptor other = (UserDefinedEndPointAnalyzerDescriptor) obj;
        // Patterns are compared by their source text, because Pattern does not override equals.
        return operationType.equals(other.operationType) && endPointName.equals(other.endPointName)
            && labelPattern.pattern().equals(other.labelPattern.pattern());
    }

    @Override
    public int hashCode() {
        return Objects.hash(operationType, endPointName, labelPattern.pattern());
    }

    @Override
    public String toString() {
        // The key is null until setKey is called, and then prints as "null=...".
        return key + "=" + operationType + ";" + endPointName + ";" + labelPattern.pattern();
    }
}
