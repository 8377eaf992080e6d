/*
 * Represents a chat participant with a name, color, visibility flag, aliases and a message count.
 * GlobalLog.getPerson creates each new Person and advances the shared lastHueUsed by 5/12 per
 * person, giving twelve distinct hues before they repeat.
 */
package evvinor.data;

import java.awt.Color;
import java.util.ArrayList;

public class Person {

    // static for assigning color
    public static float lastHueUsed = 0f;
    private String name;
    private Color color;
    /**
     * Fixed at construction; GlobalLog.addPerson reads it once to decide whether the person joins
     * the visible-people list.
     */
    private boolean visible;
    private ArrayList<String> aliases = new ArrayList();
    private int messageCount = 0;

    public Person(String name, Color color, boolean visible) {
        this.name = name;
        this.color = color;
        this.visible = visible;
    }

    public ArrayList<String> getAliases() {
        return aliases;
    }

    public Color getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addAlias(String name) {
        aliases.add(name);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Ignores the message and only counts it.
     */
    public void addMessage(ChatMessage message) {
        messageCount++;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getMessageCount() {
        return messageCount;
    }
}
