/*
 * A do-nothing implementation of Resource: each action method returns at once, setMainView ignores
 * its argument, and getInfoPath and getLocation return null. Callers holding one must therefore
 * handle a null path and a null location.
 */
package translator;

public class DefaultResource extends Resource {

	@Override
	public void closeResource() {
		
	}

	@Override
	public void minusResource() {
		
	}

	@Override
	public void newResource() {

	}

	@Override
	public void nextResource() {
		
	}

	@Override
	public void openResource() {
		
	}

	@Override
	public void plusResource() {
		

	}

	@Override
	public void previousResource() {
		

	}

	@Override
	public void printResource() {
		

	}

	@Override
	public void saveAsResource() {
		

	}

	@Override
	public void saveResource() {
	
	}

	@Override
	public void search(String key, String replace) {
	

	}

	@Override
	public void stopSearch() {
		

	}

	@Override
	public void setMainView(MainView mv) {
		

	}

	@Override
	public void help() {
		

	}

	@Override
	public String getInfoPath() {
		
		return null;
	}

	@Override
	public String getLocation() {
		
		return null;
	}

}
