package com.norvibex.lanvodex.ConversationDetailList;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to normalize emojis to supported versions.
 */
public class EmojiNormalizer {
    /**
     * Keys are matched against the input after its variation selectors are removed, with or
     * without a trailing U+FE0F. Values are
     * returned exactly as written here.
     */
    private final static Map<String, String> EMOJI_MAPPING;

    static {
        // Filled only in this static block and only read afterwards.
        EMOJI_MAPPING = new HashMap<>();

        // Smiley and Emotion
        EMOJI_MAPPING.put("🙂", "😊"); // Slightly Smiling Face → Smiling Face with Smiling Eyes
        // Many keys share one value, so the mapping is many-to-one and the original emoji cannot
        // be recovered from the result.
        EMOJI_MAPPING.put("🙃", "😉"); // Upside-Down Face → Winking Face
        EMOJI_MAPPING.put("🤪", "😜"); // Zany Face → Winking Face with Tongue
        EMOJI_MAPPING.put("🤨", "😐"); // Face with Raised Eyebrow → Neutral Face
        EMOJI_MAPPING.put("🧐", "🤓"); // Face with Monocle → Nerd Face
        EMOJI_MAPPING.put("🤩", "😍"); // Star-Struck → Smiling Face with Heart-Eyes
        EMOJI_MAPPING.put("🥳", "🎉"); // Partying Face → Party Popper
        EMOJI_MAPPING.put("🥺", "😢"); // Pleading Face → Crying Face
        EMOJI_MAPPING.put("🤬", "😡"); // Face with Symbols on Mouth → Pouting Face
        EMOJI_MAPPING.put("🤯", "😲"); // Exploding Head → Astonished Face
        EMOJI_MAPPING.put("🥵", "😰"); // Hot Face → Anxious Face with Sweat
        EMOJI_MAPPING.put("🥶", "😨"); // Cold Face → Fearful Face
        EMOJI_MAPPING.put("🤗", "😊"); // Hugging Face → Smiling Face with Smiling Eyes
        EMOJI_MAPPING.put("🤭", "😊"); // Face with Hand Over Mouth → Smiling Face with Smiling Eyes
        EMOJI_MAPPING.put("🤫", "😶"); // Shushing Face → Face Without Mouth
        EMOJI_MAPPING.put("🤥", "😐"); // Lying Face → Neutral Face
        EMOJI_MAPPING.put("🥱", "😴"); // Yawning Face → Sleeping Face
        EMOJI_MAPPING.put("🤤", "😴"); // Drooling Face → Sleeping Face
        EMOJI_MAPPING.put("🥴", "😵"); // Woozy Face → Dizzy Face
        EMOJI_MAPPING.put("🤢", "😷"); // Nauseated Face → Face with Medical Mask
        EMOJI_MAPPING.put("🤮", "😷"); // Vomiting Face → Face with Medical Mask
        EMOJI_MAPPING.put("🤧", "😷"); // Sneezing Face → Face with Medical Mask
        EMOJI_MAPPING.put("🤒", "😷"); // Face with Thermometer → Face with Medical Mask
        EMOJI_MAPPING.put("🤕", "😷"); // Face with Head-Bandage → Face with Medical Mask

        // Faces with Hats
        EMOJI_MAPPING.put("🤑", "😈"); // Money-Mouth Face → Smiling Face with Horns
        EMOJI_MAPPING.put("🤠", "😎"); // Cowboy Hat Face → Smiling Face with Sunglasses
        EMOJI_MAPPING.put("🤡", "😈"); // Clown Face → Smiling Face with Horns

        // Animal Face
        EMOJI_MAPPING.put("🤖", "👽"); // Robot Face → Alien
        EMOJI_MAPPING.put("🦊", "🐱"); // Fox → Cat Face
        EMOJI_MAPPING.put("🦁", "🐯"); // Lion Face → Tiger Face
        EMOJI_MAPPING.put("🦄", "🐴"); // Unicorn Face → Horse Face
        EMOJI_MAPPING.put("🦋", "🐛"); // Butterfly → Bug
        EMOJI_MAPPING.put("🦟", "🐛"); // Mosquito → Bug
        EMOJI_MAPPING.put("🦗", "🐛"); // Cricket → Bug
        EMOJI_MAPPING.put("🕷️", "🐛"); // Spider → Bug
        EMOJI_MAPPING.put("🕸️", "🐛"); // Spider Web → Bug
        EMOJI_MAPPING.put("🦂", "🐛"); // Scorpion → Bug
        EMOJI_MAPPING.put("🦎", "🐍"); // Lizard → Snake
        EMOJI_MAPPING.put("🦖", "🐍"); // T-Rex → Snake
        EMOJI_MAPPING.put("🦕", "🐍"); // Sauropod → Snake
        EMOJI_MAPPING.put("🦑", "🐙"); // Squid → Octopus
        EMOJI_MAPPING.put("🦐", "🐙"); // Shrimp → Octopus
        EMOJI_MAPPING.put("🦞", "🐙"); // Lobster → Octopus
        EMOJI_MAPPING.put("🦀", "🐙"); // Crab → Octopus
        EMOJI_MAPPING.put("🦈", "🐟"); // Shark → Fish
        EMOJI_MAPPING.put("🦓", "🐴"); // Zebra → Horse Face
        EMOJI_MAPPING.put("🦍", "🐵"); // Gorilla → Monkey Face
        EMOJI_MAPPING.put("🦏", "🐘"); // Rhinoceros → Elephant
        EMOJI_MAPPING.put("🦛", "🐘"); // Hippopotamus → Elephant
        EMOJI_MAPPING.put("🐪", "🐘"); // Dromedary Camel → Elephant
        EMOJI_MAPPING.put("🐫", "🐘"); // Bactrian Camel → Elephant

        // Clothing & Wardrobe
        EMOJI_MAPPING.put("🥽", "👓"); // Goggles → Glasses
        EMOJI_MAPPING.put("🥼", "👕"); // Lab Coat → T-Shirt
        EMOJI_MAPPING.put("🥾", "👟"); // Hiking Boot → Running Shoe
        EMOJI_MAPPING.put("🥿", "👟"); // Flat Shoe → Running Shoe
        EMOJI_MAPPING.put("🧦", "👕"); // Socks → T-Shirt
        EMOJI_MAPPING.put("🧤", "👕"); // Gloves → T-Shirt
        EMOJI_MAPPING.put("🧥", "👕"); // Coat → T-Shirt
        EMOJI_MAPPING.put("🧢", "👕"); // Billed Cap → T-Shirt
        EMOJI_MAPPING.put("🧣", "👕"); // Scarf → T-Shirt
        EMOJI_MAPPING.put("🧳", "💼"); // Luggage → Briefcase

        // Subject Tools
        EMOJI_MAPPING.put("🧴", "🍼"); // Lotion Bottle → Baby Bottle
        // Thread and Yarn map to each other. The result is never looked up again, so 🧵 becomes 🧶
        // and does not cycle back.
        EMOJI_MAPPING.put("🧵", "🧶"); // Thread → Yarn
        EMOJI_MAPPING.put("🧶", "🧵"); // Yarn → Thread
        EMOJI_MAPPING.put("🧷", "📎"); // Safety Pin → Paperclip
        EMOJI_MAPPING.put("🧸", "🐻"); // Teddy Bear → Bear Face

        // Cleaning
        EMOJI_MAPPING.put("🧹", "🧽"); // Broom → Sponge
        EMOJI_MAPPING.put("🧺", "🧽"); // Basket → Sponge
        EMOJI_MAPPING.put("🧻", "🧽"); // Roll of Paper → Sponge
        EMOJI_MAPPING.put("🧼", "🧽"); // Soap → Sponge
        EMOJI_MAPPING.put("🧽", "🧼"); // Sponge → Soap
        EMOJI_MAPPING.put("🧾", "🧽"); // Receipt → Sponge
        EMOJI_MAPPING.put("🧿", "🧽"); // Nazar Amulet → Sponge

        // Most EMOJI_MAPPINGs from the recent emoji versions
        EMOJI_MAPPING.put("🥰", "😍"); // Smiling Face with Hearts → Smiling Face with Heart-Eyes
        EMOJI_MAPPING.put("🥱", "😴"); // Yawning Face → Sleeping Face
        EMOJI_MAPPING.put("🥲", "😊"); // Smiling Face with Tear → Smiling Face with Smiling Eyes
        EMOJI_MAPPING.put("🥳", "🎉"); // Partying Face → Party Popper
        EMOJI_MAPPING.put("🥴", "😵"); // Woozy Face → Dizzy Face
        EMOJI_MAPPING.put("🥵", "😰"); // Hot Face → Anxious Face with Sweat
        EMOJI_MAPPING.put("🥶", "😨"); // Cold Face → Fearful Face
        EMOJI_MAPPING.put("🥷", "😈"); // Ninja → Smiling Face with Horns
        EMOJI_MAPPING.put("🥸", "😈"); // Disguised Face → Smiling Face with Horns
        EMOJI_MAPPING.put("🥹", "😢"); // Face Holding Back Tears → Crying Face
        EMOJI_MAPPING.put("🥺", "😢"); // Pleading Face → Crying Face
        EMOJI_MAPPING.put("🥻", "👕"); // Sari → T-Shirt
        EMOJI_MAPPING.put("🥼", "👕"); // Lab Coat → T-Shirt
        EMOJI_MAPPING.put("🥽", "👓"); // Goggles → Glasses
        EMOJI_MAPPING.put("🥾", "👟"); // Hiking Boot → Running Shoe
        EMOJI_MAPPING.put("🥿", "👟"); // Flat Shoe → Running Shoe

        // Emoji Heart
        EMOJI_MAPPING.put("🧡", "❤️"); // Orange Heart → Red Heart
        EMOJI_MAPPING.put("💛", "❤️"); // Yellow Heart → Red Heart
        EMOJI_MAPPING.put("💚", "❤️"); // Green Heart → Red Heart
        EMOJI_MAPPING.put("💙", "❤️"); // Blue Heart → Red Heart
        EMOJI_MAPPING.put("💜", "❤️"); // Purple Heart → Red Heart
        EMOJI_MAPPING.put("🖤", "❤️"); // Black Heart → Red Heart
        EMOJI_MAPPING.put("🤍", "❤️"); // White Heart → Red Heart
        EMOJI_MAPPING.put("🤎", "❤️"); // Brown Heart → Red Heart
        EMOJI_MAPPING.put("💔", "❤️"); // Broken Heart → Red Heart
        EMOJI_MAPPING.put("❣️", "❤️"); // Heart Exclamation → Red Heart
        EMOJI_MAPPING.put("💕", "❤️"); // Two Hearts → Red Heart
        EMOJI_MAPPING.put("💞", "❤️"); // Revolving Hearts → Red Heart
        EMOJI_MAPPING.put("💓", "❤️"); // Beating Heart → Red Heart
        EMOJI_MAPPING.put("💗", "❤️"); // Growing Heart → Red Heart
        EMOJI_MAPPING.put("💖", "❤️"); // Sparkling Heart → Red Heart
        EMOJI_MAPPING.put("💘", "❤️"); // Heart with Arrow → Red Heart
        EMOJI_MAPPING.put("💝", "❤️"); // Heart with Ribbon → Red Heart
        EMOJI_MAPPING.put("💟", "❤️"); // Heart Decoration → Red Heart

        // Travel & places
        EMOJI_MAPPING.put("🏠", "🏡"); // House → House with Garden
        // House and House with Garden swap, for the same single-lookup reason as Thread and Yarn.
        EMOJI_MAPPING.put("🏡", "🏠"); // House with Garden → House
        EMOJI_MAPPING.put("🏢", "🏠"); // Office Building → House
        EMOJI_MAPPING.put("🏣", "🏠"); // Japanese Post Office → House
        EMOJI_MAPPING.put("🏤", "🏠"); // European Post Office → House
        EMOJI_MAPPING.put("🏥", "🏠"); // Hospital → House
        EMOJI_MAPPING.put("🏦", "🏠"); // Bank → House
        EMOJI_MAPPING.put("🏧", "🏠"); // ATM Sign → House
        EMOJI_MAPPING.put("🏨", "🏠"); // Hotel → House
        EMOJI_MAPPING.put("🏩", "🏠"); // Love Hotel → House
        EMOJI_MAPPING.put("🏪", "🏠"); // Convenience Store → House
        EMOJI_MAPPING.put("🏫", "🏠"); // School → House
        EMOJI_MAPPING.put("🏬", "🏠"); // Department Store → House
        EMOJI_MAPPING.put("🏭", "🏠"); // Factory → House
        EMOJI_MAPPING.put("🏮", "🏠"); // Red Paper Lantern → House
        EMOJI_MAPPING.put("🏯", "🏠"); // Japanese Castle → House
        EMOJI_MAPPING.put("🏰", "🏠"); // Castle → House
        EMOJI_MAPPING.put("💒", "🏠"); // Wedding → House
        EMOJI_MAPPING.put("🗼", "🏠"); // Tokyo Tower → House
        EMOJI_MAPPING.put("🗽", "🏠"); // Statue of Liberty → House
        EMOJI_MAPPING.put("⛪", "🏠"); // Church → House
        EMOJI_MAPPING.put("🕌", "🏠"); // Mosque → House
        EMOJI_MAPPING.put("🛕", "🏠"); // Hindu Temple → House
        EMOJI_MAPPING.put("🕍", "🏠"); // Synagogue → House
        EMOJI_MAPPING.put("⛩️", "🏠"); // Shinto Shrine → House
        EMOJI_MAPPING.put("🕋", "🏠"); // Kaaba → House

        // Peace Symbol
        EMOJI_MAPPING.put("☮️", "✌️"); // Peace Symbol → Victory Hand
        EMOJI_MAPPING.put("✝️", "✌️"); // Latin Cross → Victory Hand
        EMOJI_MAPPING.put("☪️", "✌️"); // Star and Crescent → Victory Hand
        EMOJI_MAPPING.put("🕉️", "✌️"); // Om → Victory Hand
        EMOJI_MAPPING.put("☸️", "✌️"); // Wheel of Dharma → Victory Hand
        EMOJI_MAPPING.put("✡️", "✌️"); // Star of David → Victory Hand
        EMOJI_MAPPING.put("🔯", "✌️"); // Dotted Six-Pointed Star → Victory Hand
        EMOJI_MAPPING.put("🕎", "✌️"); // Menorah → Victory Hand
        EMOJI_MAPPING.put("☯️", "✌️"); // Yin Yang → Victory Hand
        EMOJI_MAPPING.put("☦️", "✌️"); // Orthodox Cross → Victory Hand
        EMOJI_MAPPING.put("🛐", "✌️"); // Place of Worship → Victory Hand
    }

    /**
     * Normalizes the given emoji to a supported version or one that can be rendered.
     *
     * @param emoji The input emoji to normalize.
     * @return The normalized emoji or the same emoji if it doesn't need normalization.
     */
    public static String normalizeEmoji(String emoji) {
        // Null and empty input are returned unchanged, so callers can get null back.
        if (emoji == null || emoji.isEmpty()) {
            return emoji;
        }

        // Remove Variation Selector if present to standardize emojis
        emoji = emoji.replace("\uFE0E", "").replace("\uFE0F", "");

        // Check if the emoji is in the mapping
        String normalized = EMOJI_MAPPING.containsKey(emoji) ? EMOJI_MAPPING.get(emoji) : EMOJI_MAPPING.get(emoji + "\uFE0F");
        if (normalized != null) {
            return normalized;
        }

        // A few symbols are returned in their plain form
        switch (emoji) {
            case "\u2615":
                return "\u2615";
            case "\u2728":
                return "\u2728";
            case "\u2764\uFE0F":
                return "\u2764";
            default:
                return emoji;
        }
    }
}
