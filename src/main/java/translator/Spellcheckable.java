package translator;

/**
 * A resource that can check the spelling of a whole text. The QA spell check uses it when no
 * Hunspell target dictionary is loaded.
 */
public interface Spellcheckable {

    /**
     * Returns true when the text holds at least one misspelled word.
     */
    public boolean globalCheckSpell(String text);
}
