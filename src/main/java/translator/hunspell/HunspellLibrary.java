/*
 * JNA binding to native Hunspell functions: Hunspell_create returns the handle every other call
 * takes first, and suggest and stem report a count with a string list that Hunspell_free_list
 * releases.
 */
package translator.hunspell;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

@SuppressWarnings("UnusedReturnValue")
public interface HunspellLibrary extends Library {
  Pointer Hunspell_create(String pathToAffFile, String pathToDicFile);

  void Hunspell_destroy(Pointer pointer);

  int Hunspell_spell(Pointer pointer, byte[] word);

  String Hunspell_get_dic_encoding(Pointer pointer);

  int Hunspell_suggest(Pointer pointer, PointerByReference slst, byte[] toSpell);

  int Hunspell_stem(Pointer pointer, PointerByReference slst, byte[] word);

  void Hunspell_free_list(Pointer pointer, PointerByReference slst, int n);
}
