package translator;

/**
 * This is an abstract class that serves as a super class for all types of
 * resources.
 */
public abstract class Resource {

  /** Sets main view */
  public abstract void setMainView(MainView mView);

  /** Search in a resource */
  public abstract void search(String term, String direction);

  /** Stops search in a resource */
  public abstract void stopSearch();

  /** Creates a new resource */
  public abstract void newResource();

  /** Opens gui for opening resource files */
  public abstract void openResource();

  /** Saves resource into disc */
  public abstract void saveResource();

  /** Saves resource into disc */
  public abstract void saveAsResource();

  /** Closes resource */
  public abstract void closeResource();

  /** Prints resource */
  public abstract void printResource();

  /** Moves to next resource */
  public abstract void nextResource();

  /** Moves to previous resource */
  public abstract void previousResource();

  /** Adds a resource */
  public abstract void plusResource();

  /** Removes selected resource */
  public abstract void minusResource();

  /** Access to help */
  public abstract void help();

  /** Gets the resource info path */
  public abstract String getInfoPath();

  /** 
   * Gets abstract resource object's location. It can be URL or directory path.
   */
  public abstract String getLocation();
}
