package translator;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import translator.ui.Colors;
import translator.ui.HTMLFormat;

/**
 * The program settings. Every setting is a public static field read and written directly by the
 * views; setAppPreferences loads them from the user preferences node at start-up and
 * savePreferences stores them back on exit. Each field is stored under its own name, except the
 * few keys that the project templates also use (see KEYS).
 */
public class AppPreferences
{
    /**
     * The node holding the settings; KeyPreferences and ProjectTemplate keep their own keys and
     * child nodes in it as well.
     */
    static Preferences prefs = Preferences.userNodeForPackage(AppPreferences.class);

    public static String account_url = "";
    public static boolean activeMenu1 = false;
    public static boolean activeMenu2 = false;
    public static boolean activeMenu3 = false;
    public static boolean activeMenu4 = false;
    public static boolean activeMenu5 = false;
    public static boolean activeMenu6 = false;
    public static boolean activeMenu7 = false;
    public static String activeTab = "";
    public static boolean addNonBreakingSpaceFrench = false;
    public static boolean adjustCase = false;
    public static boolean adjustWordSpacing = false;
    public static int aiServiceActivation = 0;
    public static boolean aiServiceChatGPT = false;
    public static boolean aiServiceClaude = false;
    public static boolean aiServiceGemini = false;
    public static int aiServices = -1;
    public static String alignedFile = "";
    public static int alpha = -1;
    public static String alternativesSeparator = "|";
    public static String amazonAPIAccessKey = "";
    public static String amazonAPIRegion = "";
    public static String amazonAPISecretKey = "";
    public static int amazonPollyEngine = 0;
    public static int amazonPollyVoice = 0;
    public static int autoapply = 70;
    public static String autodockName1 = "";
    public static String autodockName2 = "";
    public static String autodockName3 = "";
    public static String autoFloat = "";
    public static boolean autoInsertion = false;
    public static boolean automaticMatching = true;
    public static boolean autoMT = false;
    public static boolean autoMT2 = false;
    public static boolean autoMT3 = false;
    public static boolean autoMT5 = false;
    public static boolean autoMT6 = false;
    public static boolean autoMT7 = false;
    public static boolean autoMT8 = false;
    public static boolean autonumbers = false;
    public static boolean autopilot = false;
    public static int autopilotDelayFixed = 1000;
    public static boolean autopilotDelayMode = false;
    public static int autopilotDelayVariable = 50;
    public static int autosave = 10;
    public static boolean autoSelectionRecording = false;
    public static boolean autosource = false;
    public static boolean autotags = false;
    public static String autoTransferMT = "";
    public static boolean autoTransferTags = false;
    public static boolean backGrid = true;
    public static int background = -1;
    public static String backgroundPath = "";
    public static int bestMatch = 70;
    public static String BID = "";
    public static String billing = "";
    public static String billingCurrency = "";
    public static String billingLayout = "";
    public static String billingNumber = "0";
    public static String billingPayment = "";
    public static String billingPrice = "";
    public static String billingService = "";
    public static String billingSource = "";
    public static String billingTarget = "";
    public static String billingTax = "";
    public static boolean bindExternalEditor = false;
    public static String bingAPIKey = "";
    public static int borderSize = 2;
    public static boolean bottomTabs = false;
    public static String browser = "System";
    public static boolean caseAdaptation = false;
    public static boolean caseAdaptationSentence = false;
    public static boolean changeQuotesToGuillemetsFrench = false;
    public static int chatGPTAction = 0;
    public static String chatGPTAPIKey = "";
    public static int chatGPTDefaultContext = 0;
    public static int chatGPTDefaultPrompt = 0;
    public static String chatGPTGlossary = "None";
    public static boolean chatGPTHideButtons = false;
    public static String chatGPTModel = "gpt-5-mini";
    public static int chatGPTModelTTS = 0;
    public static boolean chatGPTPause = false;
    public static String chatGPTPromptAssistant = "";
    public static String chatGPTPromptCheck = "Check this {target} translation of the {source} text for errors and list them.";
    public static String chatGPTPromptM1 = "";
    public static String chatGPTPromptM10 = "";
    public static String chatGPTPromptM2 = "";
    public static String chatGPTPromptM3 = "";
    public static String chatGPTPromptM4 = "";
    public static String chatGPTPromptM5 = "";
    public static String chatGPTPromptM6 = "";
    public static String chatGPTPromptM7 = "";
    public static String chatGPTPromptM8 = "";
    public static String chatGPTPromptM9 = "";
    public static String chatGPTPromptSystem = "";
    public static String chatGPTPromptTranslate = "Translate the following text from {source} into {target}. Reply with the translation only.";
    public static int chatGPTSpeak = -1;
    public static boolean chatGPTTargetEditorChatMode = false;
    public static int chatGPTVoiceTTS = 0;
    public static String claudeGPTAPIKey = "";
    public static String claudeGPTModel = "claude-haiku-4-5-20251001";
    public static String clientListPath = "";
    public static boolean clipboard = false;
    public static boolean clipboardHTMLExport = false;
    public static boolean clipboardReplaceNewline = false;
    public static boolean clipboardSourceSegment = false;
    public static int clipboardTarget = 0;
    public static boolean clipboardTargetSegment = false;
    public static int columnSize = 255;
    public static String company = "";
    public static boolean compareTargets = false;
    public static boolean consistencyCheckGlossary = false;
    public static String contact_url = "";
    public static boolean contextInFilter = false;
    public static boolean convertCustomTags = false;
    public static boolean copysource = false;
    public static boolean correctAA = false;
    public static boolean correctAAPriority = false;
    public static int countAIPrompts = 0;
    public static String CTTitle = "Translator";
    public static String currentProject = "";
    public static String currentTUNumber = "";
    public static String customTags = "(?!)";
    public static boolean cycleFocusTabKey = false;
    public static int dashboardBackgroundPanels = -3159872;
    public static int dashboardDivider = -1;
    public static int dashboardDivider1 = -1;
    public static int dashboardDivider2 = -1;
    public static int dashboardDivider3 = -1;
    public static int dashheigth = -1;
    public static int dashposX = 0;
    public static int dashposY = 0;
    public static int dashwidth = -1;
    public static String database = "Local";
    public static String dbClientCol = "";
    public static String dbContextCol = "";
    public static String dbEightCol = "";
    public static String dbField = "";
    public static String dbFieldCol = "";
    public static String dbFiveCol = "";
    public static String dbFourCol = "";
    public static String dbNotesCol = "";
    public static String dbOneCol = "";
    public static String dbSevenCol = "";
    public static String dbSixCol = "";
    public static String dbThreeCol = "";
    public static String dbTwoCol = "";
    public static String dbURLCol = "";
    public static String dbURLRef = "";
    public static String dbUser = "";
    public static String dbUser1Col = "";
    public static String dbUser2Col = "";
    public static String dbUser3Col = "";
    public static String deeplAPIDomain = "";
    public static int deeplAPIFormality = 0;
    public static String deeplAPIKey = "";
    public static String defBackground = "";
    public static String desktopSearchTool = "";
    public static boolean detached = false;
    public static boolean displayLongestGlossaryMatchOnly = false;
    public static int divider = -1;
    public static int divider2 = -1;
    public static int dividerSize = 6;
    public static int dock1divider = -1;
    public static int dock2divider = -1;
    public static int dock3divider = -1;
    public static int dock4divider = -1;
    public static int dock5divider = -1;
    public static int dock6divider = -1;
    public static String dockedTabsNames = "";
    public static boolean dockingVerticalDivider = true;
    public static boolean documentsFolder = false;
    public static boolean draganddrop = true;
    public static int duplicatesMemory = 0;
    public static int duplicatesMemoryDB = 0;
    public static int duplicatesMemoryPR = 0;
    public static int duplicatesType = 0;
    public static int editorAPI = 0;
    public static String editorBinding = "Clipboard binding";
    public static boolean editorEmbeded = false;
    public static int editorsDivider = -1;
    public static boolean editorsFlip = false;
    public static String editorsLocation = "South";
    public static String editorsSplit = "Horizontal";
    public static boolean editSource = false;
    public static String en = "UTF-8";
    public static String endTagRegEx = "(?:</?x[^<>]*>)+\\z";
    public static boolean EULAShow = true;
    public static boolean exactGreedyMatchMemory = false;
    public static boolean exactGreedyMatchMemoryDB = false;
    public static boolean exactGreedyMatchMemoryPR = false;
    public static String exportDirectory = "";
    public static String fca = "";
    public static String fieldsToHideGlossary = "";
    public static String fileDirectory = "";
    public static String fileSDLTargetLang = "";
    public static String fileSLang = "";
    public static String fileTLang = "";
    public static int findMode = 0;
    public static String fontname = "SansSerif";
    public static double fontScaleWebsites = 1.0;
    public static int fontsize = 14;
    public static int fontstyle = 0;
    public static int forcedPreliminaryMatchingThreshold = 0;
    public static int foreground = -16777216;
    public static String format = "";
    public static boolean formatnumbers = false;
    public static boolean forSegmentsMemory = true;
    public static boolean forSegmentsMemoryDB = true;
    public static boolean forSegmentsMemoryPR = true;
    public static boolean forTermsMemory = true;
    public static boolean forTermsMemoryDB = true;
    public static boolean forTermsMemoryPR = true;
    public static boolean fragmentAdjustment = false;
    public static boolean fragmentAdjustmentMT = false;
    public static int frameExtendedState = -1;
    public static boolean frequencer = false;
    public static boolean frequentTermsToGlossary = false;
    public static String fs = File.separator;
    public static int functionwords = 100;
    public static int fuzzies = 3;
    public static int fuzzyautoapply = 100;
    public static boolean fuzzyCorrector = false;
    public static int gautosave = 1;
    public static String geminiGPTAPIKey = "";
    public static String geminiGPTModel = "gemini-1.5-flash";
    public static String glossaries = "";
    public static String glossaries2 = "";
    public static int glossaryDialogWidth = -1;
    public static String glossaryDir = "";
    public static boolean glossaryPrefixMatch = false;
    public static String googleAPIKey = "";
    public static int heigth = -1;
    public static int heigth2 = 800;
    public static boolean hideAllTags = false;
    public static boolean hideBoundaryTags = false;
    public static boolean hideHelpBar = false;
    public static boolean hideMatchColorInSource = false;
    public static boolean hideMatchColorInSource2 = false;
    public static boolean hideMatchIndexBar = false;
    public static boolean hideSearchBar = false;
    public static boolean hideTagDetails = false;
    public static boolean hideToolBars = false;
    public static int highlightColor = -256;
    public static int hitInContextToAutoThreshold = 1;
    public static int hitsThreshold = 2;
    public static int hitToAutoThreshold = 1;
    public static int hitToVirtualThreshold = 1;
    public static String host = "";
    public static int iconsColor = -16748193;
    public static boolean iconsMonochromatic = false;
    public static String iconsPath = "";
    public static String iconsSize = "32";
    public static String iconsSizeDashboard = "32";
    public static String iconsSizeDialogs = "16";
    public static int iconsSizeInt = -1;
    public static boolean ignoreSegmentStatusAtImport = false;
    public static int imageExport = 0;
    public static boolean includeProjectSegmentsSearch = false;
    public static boolean includeSourceinNotes = false;
    public static int initialCapacity = 1000;
    public static boolean integrateALLAIs = false;
    public static boolean invisibles = false;
    public static boolean invisiblesExcludeNewLine = false;
    public static boolean invisiblesExcludeSpace = false;
    public static boolean isTrialVersion = true;
    public static String javaMemory = "2048";
    public static String joinedTabsNames = "";
    public static String jversion = System.getProperty("java.version");
    public static boolean labelAA = false;
    public static boolean labelEdited = false;
    public static boolean labelHT = false;
    public static boolean labelMT = false;
    public static String laf = "System";
    public static String lastLicenseCheckResult = "trial";
    public static int launchNumber = 0;
    public static boolean licensePreGracePeriodWarningShown = false;
    public static int linkColor = -16777063;
    public static boolean linuxGTK = false;
    public static String[] locales = {"en"};
    public static String ls = System.getProperty("line.separator");
    public static boolean maskNontranslatables = false;
    public static boolean matchBoardShortMatchInfo = false;
    public static boolean matchBoardShowAA = false;
    public static boolean matchBoardShowFragments = true;
    public static boolean matchBoardShowFuzzyFragments = false;
    public static boolean matchBoardShowFuzzySegments = true;
    public static boolean matchBoardShowFuzzySourceSegments = false;
    public static boolean matchBoardShowFuzzyTerms = false;
    public static boolean matchBoardShowGlossaryFields = false;
    public static boolean matchBoardShowHitNumbers = false;
    public static boolean matchBoardShowMT = true;
    public static boolean matchBoardShowMTLast = false;
    public static boolean matchBoardShowTerms = true;
    public static int matchBoardSort = 0;
    public static boolean matchCaseMemory = false;
    public static boolean matchCaseMemoryDB = false;
    public static boolean matchCaseMemoryPR = false;
    public static int matchColor = -5177397;
    public static int matchColor2 = -8551;
    public static int matchColorFont = -16777216;
    public static int matchColorFont2 = -16777216;
    public static boolean matchesToClipboard = false;
    public static boolean matchHiddenPlaceables = false;
    public static int matchType = 0;
    public static int mautosave = 10;
    public static int maximalFrequentFragmentLength = 0;
    public static String mbfontname = "SansSerif";
    public static int mbfontsize = 14;
    public static int mbfontstyle = 0;
    public static boolean memCaseMatch = false;
    public static String memoryDirectory = "";
    public static boolean memoryPrefixMatch = false;
    public static String memoryTable = null;
    public static int memPrefixAccuracy = 0;
    public static int memPrefixLength = 4;
    public static boolean mergeNeighboringTags = false;
    public static String mfontname = "SansSerif";
    public static int mfontsize = 14;
    public static int mfontstyle = 0;
    public static int minimalFrequentFragmentLength = 0;
    public static int modifier = getMenuShortcutKeyMask();
    public static boolean mouseTags = false;
    public static boolean mouseTagsDeactivation = false;
    public static int mt = -1;
    public static int mt2 = -1;
    public static int mt3 = -1;
    public static int mt4 = -1;
    public static int mt5 = -1;
    public static int mt6 = -1;
    public static int mt7 = -1;
    public static int mt8 = -1;
    public static boolean MTServicesInfoShow = true;
    public static String mtSource = "";
    public static String mtSource2 = "";
    public static String mtSource3 = "";
    public static String mtSource5 = "";
    public static String mtSource6 = "";
    public static String mtSource7 = "";
    public static String mtSource8 = "";
    public static String mtTarget = "";
    public static String mtTarget2 = "";
    public static String mtTarget3 = "";
    public static String mtTarget5 = "";
    public static String mtTarget6 = "";
    public static String mtTarget7 = "";
    public static String mtTarget8 = "";
    public static String mymemoryParameters = "";
    public static String mySystemID = null;
    public static int newEntryDialogHeight = -1;
    public static int newEntryDialogPosX = -1;
    public static int newEntryDialogPosY = -1;
    public static int newEntryDialogWidth = -1;
    public static String noLettersRegEx = "^[^\\p{L}]*$";
    public static int noMatchColorFont = -3407872;
    public static boolean noWordSeparatorSourceLanguage = false;
    public static boolean noWordSeparatorTargetLanguage = false;
    public static String ntfontname = "SansSerif";
    public static int ntfontsize = 14;
    public static int ntfontstyle = 0;
    public static int operatingSystem = getHostCode();
    public static String orderNumber = "0";
    public static String original = "";
    public static String packagePath = "";
    public static int pagesize = 100;
    public static boolean pauseProjectStatistics = false;
    public static int pbackground = -1;
    public static String pBackgroundIm = "";
    public static String pfontname = "SansSerif";
    public static int pfontsize = 14;
    public static int pfontstyle = 0;
    public static int pforeground = -16777216;
    public static int phraseMinLengthDifference = 50;
    public static int placeablesColor = -32769;
    public static String placeablesFile = "placeables.txt";
    public static int pompterStart = 2;
    public static boolean popupAutoassemblingPanel = false;
    public static int port = 8001;
    public static int posX = 0;
    public static int posX2 = 0;
    public static int posXFind = -1;
    public static int posY = 0;
    public static int posY2 = 0;
    public static int posYFind = -1;
    public static int prefHeigth = 0;
    public static boolean prefixMatchMemory = false;
    public static boolean prefixMatchMemoryDB = false;
    public static boolean prefixMatchMemoryPR = false;
    public static int prefWidth = 0;
    public static boolean preserveCaseWithReplacement = false;
    public static boolean pretranslateOnlyMemory = false;
    public static String pretranslationDir = "";
    public static boolean previewWithLibreOffice = false;
    public static int priorityMemory = 0;
    public static int priorityMemoryDB = 0;
    public static int priorityMemoryPR = 0;
    public static String productID = "1.0";
    public static String productName = "Translator";
    public static String productVersion = "1.0";
    public static String projectDirectory = "";
    public static boolean projectGlossary = false;
    public static String projectLocationDir = "";
    public static String projectLocations = "";
    public static String projects = "";
    public static String projectTemplates = "";
    public static boolean projectTMX = false;
    public static int projectType = 0;
    public static int projectView = 0;
    public static boolean prompter = false;
    public static boolean prompterCaseAdjustment = false;
    public static boolean prompterEditorFont = false;
    public static int prompterMinimalWordLength = 5;
    public static boolean prompterMultipleWords = false;
    public static boolean prompterReplaceWords = false;
    public static boolean propagate = true;
    public static boolean propagateAcrossDocuments = false;
    public static boolean propagateForwardOnly = false;
    public static boolean propagateFromLockedSegments = false;
    public static boolean propagateNontranslatables = false;
    public static boolean propagateNumbers = false;
    public static boolean propagateStatus = false;
    public static boolean propagateToCurrentSegment = false;
    public static boolean prozExactFragmentsMatching = false;
    public static boolean prozKudozAnswerQuestionPeerComments = false;
    public static String prozKudozAskQuestionAskerLanguage = "";
    public static String prozKudozAskQuestionGeneralDiscipline = "";
    public static boolean prozKudozAskQuestionLevel = false;
    public static String prozKudozAskQuestionSourceLanguage = "";
    public static String prozKudozAskQuestionSpecificDiscipline = "";
    public static String prozKudozAskQuestionTargetLanguage = "";
    public static String prozKudozAskQuestionWriteInDiscipline = "";
    public static String prozKudozQuestionsFields = "";
    public static String prozKudozQuestionsLangs = "";
    public static String prozKudozQuestionsLevel = "";
    public static String prozKudozQuestionsPerPage = "";
    public static String prozKudozQuestionsPersonal = "";
    public static String prozKudozQuestionsStatus = "";
    public static String prozKudozQuestionsUpdate = "";
    public static boolean prozPlusMember = false;
    public static boolean prozPremiumMember = false;
    public static boolean prozRegisteredMember = false;
    public static boolean prozStandardMember = false;
    public static boolean prozUIClosed = false;
    public static boolean prozWiwoAutoPopup = false;
    public static String prozWiwoFilter = "";
    public static boolean prozWiwoImage = false;
    public static boolean prozWiwoPublic = false;
    public static String punctuation = "[\\Q,.。:;!¡?¿[]{}()\"«»‘’“”„‚\\E]";
    public static String punctuationString = ",.。:;!¡?¿[]{}()\"«»‘’“”„‚";
    public static String purchase_url = "";
    public static boolean qaCaseMatch = false;
    public static boolean QACheck1 = true;
    public static boolean QACheck10 = true;
    public static boolean QACheck11 = true;
    public static boolean QACheck12 = true;
    public static boolean QACheck13 = true;
    public static boolean QACheck14 = true;
    public static boolean QACheck15 = true;
    public static boolean QACheck16 = true;
    public static boolean QACheck17 = true;
    public static boolean QACheck18 = true;
    public static boolean QACheck19 = true;
    public static boolean QACheck2 = true;
    public static boolean QACheck20 = true;
    public static boolean QACheck21 = true;
    public static boolean QACheck22 = true;
    public static boolean QACheck23 = true;
    public static boolean QACheck24 = true;
    public static boolean QACheck3 = true;
    public static boolean QACheck4 = true;
    public static boolean QACheck5 = true;
    public static boolean QACheck6 = true;
    public static boolean QACheck7 = true;
    public static boolean QACheck8 = true;
    public static boolean QACheck9 = true;
    public static boolean qaCheckedSegments = false;
    public static boolean QAFilter = false;
    public static boolean qaFilteredSegments = false;
    public static boolean qaGlossaryDuplicates = false;
    public static Integer qaLengthDifference = Integer.valueOf(50);
    public static int qaLengthDifferenceChars = 50;
    public static int qaMaxLength = 1000;
    public static boolean qaRegEx = false;
    public static int qaSpellCheckAcronymsLength = 4;
    public static boolean qaSpellCheckIgnoreAcronyms = false;
    public static int qaTermAccuracy = 80;
    public static int qaTermMatch = 0;
    public static boolean qaWholewords = false;
    public static String QAwordlistDir = "";
    public static boolean readonlyMemory = false;
    public static boolean readonlyMemoryDB = false;
    public static boolean readonlyServer = false;
    public static int recallInContextHits = 1;
    public static String recallTables = "";
    public static boolean recordChanges = false;
    public static String registerFile = "";
    public static String registerLayout = "";
    public static String removables = "[\\p{Punct}\u00ab\u00bb\u2018\u2019\u201c\u201d\u201e\u201a]";
    public static boolean replaceAndEdit = false;
    public static boolean replaceAtTransfer = false;
    public static boolean replaceDocumentColors = false;
    public static boolean replacePunctAtTransfer = false;
    public static String replacePunctSourceChars = " \"/-/\" /-/。";
    public static String replacePunctTargetChars = " «\u00A0/-/\u00A0» /-/.";
    public static String replaceSourceChars = ".";
    public static String replaceTargetChars = ",";
    public static boolean request = false;
    public static String resources = "";
    public static String resourcesLastSession = "";
    public static String resourcesLastSession2 = "";
    public static int reviewColor = -4144960;
    public static boolean reviewTargetSegments = false;
    public static boolean RTLSource = false;
    public static boolean RTLTarget = false;
    public static String SDEngine = "";
    public static int searchBarBackground = -16747316;
    public static boolean searchCase = false;
    public static int searchDisplayLimit = 100;
    public static boolean searchExtractRegExp = false;
    public static String searchHistory = "";
    public static boolean searchMultiFilter = false;
    public static boolean searchSegmentNumbers = false;
    public static Integer searchTermAccuracy = Integer.valueOf(80);
    public static int searchType = 0;
    public static boolean searchWholewords = false;
    public static String segFormat = "<x id=[^>]*>";
    public static int segment = -3913276;
    public static String segmentation = "\\.\\s+|\\!\\s+|\\?\\s+|\\s{2,}|\\p{Punct}\\z|\\z|" + "\u3002|\uff01|\uff1f";
    public static String segmentAttributes = "";
    public static String segmentMemories = "";
    public static String segmentMemories2 = "";
    public static String segmentSeparator = "</?(?:x|bx|ex|g|ph|bpt|ept|it|mrk)(?:\\s[^<>]*)?/?>";
    public static boolean segmentTags = false;
    public static int selection = -10040065;
    public static boolean selectionRecording = false;
    public static boolean selectionRecordingContext = false;
    public static boolean server = false;
    public static String sfontname = "SansSerif";
    public static int sfontsize = 16;
    public static int sfontstyle = 0;
    public static boolean shadeGlossaryRows = false;
    public static boolean sharedExport = false;
    public static boolean showHiddenPlaceables = false;
    public static boolean skipAutoMatches = false;
    public static boolean skipLocked = false;
    public static boolean skipNoLetters = false;
    public static boolean skipNoMatches = false;
    public static boolean skipNumbers = false;
    public static boolean skipPerfectMatches = false;
    public static boolean skipRepetions = false;
    public static boolean skipReviewed = false;
    public static boolean skipReviewedJump = false;
    public static boolean skipTermWindowButton = false;
    public static boolean skipTermWindowShortcut = false;
    public static boolean skipTranslated = false;
    public static boolean skipTranslatedJump = false;
    public static boolean smartSelection = false;
    public static boolean sortMatches = false;
    public static String sourceFilesDirectory = "";
    public static String sourcePreviewDirectory = "";
    public static boolean sourceSegmentFormatting = false;
    public static boolean sourceToolbarPosition = false;
    public static int spellChecker = 0;
    public static String startTagRegEx = "\\A(?:</?x[^<>]*>)+";
    public static boolean stopMT = false;
    public static String subjectListPath = "";
    public static int subsegmentLimit = 5;
    public static int subsegmentMinimalLength = 2;
    public static String surroundChars = "\"S\"";
    public static String surroundChars2 = "(S)";
    public static String surroundChars3 = "[S]";
    public static boolean sws = false;
    public static String systemID = systemID();
    public static boolean tabsVerticalDivider = true;
    public static int tagColor = -62456;
    public static String tagGroups = "(?:</?x[^<>]*>)+";
    public static String tags = "</?x[^<>]*>";
    public static int tagsfontsize = 11;
    public static boolean tagsPositionMemory = false;
    public static boolean targetToolbarPosition = false;
    public static int tbackground = -1;
    public static int tbackground2 = -1;
    public static String tBackgroundIm = "";
    public static String tBackgroundIm2 = "";
    public static String templatesDirectory = "";
    public static boolean terminalTool = false;
    public static boolean termsCheckMemory = false;
    public static boolean termsCheckMemoryDB = false;
    public static boolean termsCheckMemoryPR = false;
    public static String textShortcutsFile = "shortcuts.txt";
    public static String tfontname = "SansSerif";
    public static int tfontsize = 16;
    public static int tfontstyle = 0;
    public static int tforeground = -16777216;
    public static int tforeground2 = -16777216;
    public static String theme = "Bright";
    public static String themeDashboard = "";
    public static boolean tmTownAddSegments = false;
    public static boolean tmTownAutoSearch = false;
    public static String tmTownToken = "";
    public static String tool = "";
    public static int toolBarButtonsFontSize = 12;
    public static int toolBarsBackground = -2039584;
    public static int toolBarsBackgroundDefault = -2039584;
    public static int toolBarsForeground = -16777216;
    public static int trackingAddColor = -16744448;
    public static boolean trackingChanges = false;
    public static int trackingDeleteColor = -65536;
    public static boolean transferNoLetters = false;
    public static boolean transferNontranslatables = false;
    public static boolean trimInsertion = false;
    public static boolean trimNewterm = false;
    public static String trimNewtermEnd = "";
    public static String trimNewtermStart = "";
    public static int ttsSpeak = 2;
    public static int UIFontSize = 0;
    public static int UIFontSizeHTML = 12;
    public static boolean uniqueFrequentTerms = false;
    public static boolean updateProjectStatistics = true;
    public static boolean userBreakIteratorTokenizer = false;
    public static String userid = System.getProperty("user.name", "");
    public static String userLocale = "en";
    public static boolean verticalGlossaryDisplay = false;
    public static String watsonAPIKey = "";
    public static String watsonTranslatorURL = "";
    public static int webServiceAmazonPolly = -1;
    public static String webServiceProz = "";
    public static String webServiceTMTown = "";
    public static String website_url = "";
    public static String whitespaceCharacters = "";
    public static char[] whitespaceChars = null;
    public static int width = -1;
    public static int width2 = 1200;
    public static int windowsLayout = 0;
    public static String wordDividers = "";
    public static boolean wordStemGlossaryLookup = false;
    public static boolean wordStemMemoryLookup = false;
    public static int workflowModeMemory = 0;
    public static String workingLanguages = "";
    public static boolean wrapTabs = false;
    public static String yandexAPIKey = "";

    /**
     * Keys that differ from the field name; they are the keys ProjectTemplate writes for the same
     * settings, so a main node and a template node hold a setting under one name.
     */
    private static final String[][] KEYS = {
        {"fileSLang", "fileslang"}, {"fileTLang", "filetlang"}, {"projectLocationDir", "projectlocation"},
        {"editorsSplit", "view"}, {"editorsLocation", "flip"}, {"editorsFlip", "sflip"}, {"windowsLayout", "panoramic"},
        {"punctuationString", "punctuation"}, {"replaceSourceChars", "replacesourcechars"},
        {"replaceTargetChars", "replacetargetchars"}, {"replaceAtTransfer", "replaceattransfer"},
        {"replacePunctSourceChars", "replacepunctsourcechars"}, {"replacePunctTargetChars", "replacepuncttargetchars"},
        {"replacePunctAtTransfer", "replacepunctattransfer"}, {"skipTranslated", "skiptranslated"},
        {"skipRepetions", "skiprepetions"}, {"skipNumbers", "skipnumbers"}, {"skipReviewed", "skipreviewed"},
        {"skipPerfectMatches", "skipperfect"}, {"skipNoLetters", "skipnoletters"}
    };

    /**
     * Fields that are never stored: the install paths and platform values worked out at each
     * start, the fixed product and tag patterns, values derived from other settings, and the
     * licence and trial state, which License sets on every start (isTrialVersion) or counts per
     * session (countAIPrompts).
     */
    private static final Set<String> NOT_STORED = new HashSet<String>(java.util.Arrays.asList(
        "packagePath", "fs", "ls", "iconsPath", "backgroundPath", "defBackground", "operatingSystem", "modifier",
        "linuxGTK", "systemID", "mySystemID", "jversion", "productName", "productVersion", "productID", "CTTitle",
        "account_url", "contact_url", "purchase_url", "website_url", "toolBarsBackgroundDefault", "tags",
        "tagGroups", "customTags", "segFormat", "segmentSeparator", "startTagRegEx", "endTagRegEx", "noLettersRegEx",
        "punctuation", "whitespaceChars", "locales", "isTrialVersion", "countAIPrompts"));

    private static Boolean javaFXReady;

    /**
     * Sets the install folder and the folders and files that lie under it; path ends with a
     * separator, as MainClass works it out.
     */
    public static void setPaths(String path) {
        packagePath = path;
        iconsPath = packagePath + "graphics" + fs + "icons" + fs;
        backgroundPath = packagePath + "graphics" + fs + "backgrounds" + fs;
        defBackground = backgroundPath + "texture.jpg";
        if (clientListPath.length() == 0) {
            clientListPath = packagePath + "resources" + fs + "clients.txt";
        }
        if (subjectListPath.length() == 0) {
            subjectListPath = packagePath + "resources" + fs + "subjects.txt";
        }
    }

    /**
     * Loads every stored setting into its field; a setting never stored keeps its default.
     */
    public static void setAppPreferences() {
        for (Field f : storedFields()) {
            load(f);
        }
        derive();
        // The HTML colours and styles are built from the loaded settings before any view renders.
        Colors.setHTMLColors();
        HTMLFormat.setStyles();
        // Each start counts; ResourceView lowers the trial limits as the count grows.
        launchNumber++;
    }

    /**
     * Stores every setting in the preferences node. MainView flushes the node afterwards.
     */
    public static void savePreferences() {
        for (Field f : storedFields()) {
            store(f);
        }
    }

    public static Preferences getPreferences() {
        return prefs;
    }

    /**
     * Removes all stored settings, so the next start uses the defaults. As with the resets in
     * MainView, the licence state and BID are kept.
     */
    public static void clearPrefs() {
        try {
            String bid = prefs.get("BID", null);
            String result = prefs.get("lastLicenseCheckResult", null);
            boolean warned = prefs.getBoolean("licensePreGracePeriodWarningShown", false);
            prefs.clear();
            if (bid != null) {
                prefs.put("BID", bid);
            }
            if (result != null) {
                prefs.put("lastLicenseCheckResult", result);
            }
            prefs.putBoolean("licensePreGracePeriodWarningShown", warned);
            prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes the current settings to file as a preferences XML document.
     */
    public static void exportPreferences(File file) {
        savePreferences();
        exportPreferencesNode(prefs, file);
    }

    public static void exportPreferencesNode(Preferences node, File file) {
        try (OutputStream os = new FileOutputStream(file)) {
            node.exportNode(os);
        } catch (IOException | BackingStoreException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Imports a preferences XML document into the node it names and flushes it. The settings
     * whose stored values the import changed are loaded into their fields; a file of another
     * node, such as a project template, leaves the fields as they are.
     */
    public static void importPreferences(File file) {
        Map<String, String> before = new HashMap<String, String>();
        try {
            for (String key : prefs.keys()) {
                before.put(key, prefs.get(key, null));
            }
            try (InputStream is = new FileInputStream(file)) {
                Preferences.importPreferences(is);
            }
            prefs.flush();
            for (Field f : storedFields()) {
                String key = key(f.getName());
                String value = prefs.get(key, null);
                if (value != null && !value.equals(before.get(key))) {
                    load(f);
                }
            }
            derive();
        } catch (IOException | InvalidPreferencesFormatException | BackingStoreException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The locale for the message bundles: the interface language chosen in Options ("de",
     * "pt_BR"), or the system locale when none is set.
     */
    public static Locale getUserLocale() {
        if (userLocale == null || userLocale.length() == 0) {
            return Locale.getDefault();
        }
        int i = userLocale.indexOf('_');
        if (i == -1) {
            return Locale.of(userLocale);
        }
        return Locale.of(userLocale.substring(0, i), userLocale.substring(i + 1));
    }

    /**
     * True when the JavaFX parts (browser, file choosers) can be used: JavaFX is on the class path
     * and its toolkit starts. The answer is worked out once; with no display it is false.
     */
    public static synchronized boolean isJavaFXReady() {
        if (javaFXReady == null) {
            boolean ready = false;
            if (!GraphicsEnvironment.isHeadless()) {
                try {
                    Class.forName("javafx.application.Platform");
                    try {
                        Platform.startup(() -> { });
                        ready = true;
                    } catch (IllegalStateException started) {
                        // The toolkit was already running.
                        ready = true;
                    }
                    // Swing windows stay open when the last JavaFX window closes, so the toolkit
                    // has to stay up for later Platform.runLater calls.
                    Platform.setImplicitExit(false);
                } catch (Throwable t) {
                    ready = false;
                }
            }
            javaFXReady = ready;
        }
        return javaFXReady;
    }

    /**
     * The platform menu modifier as an extended mask: Command on macOS, Ctrl elsewhere.
     */
    public static int getMenuShortcutKeyMask() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            }
        } catch (AWTError | HeadlessException ex) {
            // No usable display: the platform default below.
        }
        return getHostCode() == 1 ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    }

    /**
     * The host system: 0 Windows, 1 macOS, 2 Linux and other systems, as operatingSystem.
     */
    public static int getHostCode() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            return 0;
        }
        if (os.startsWith("mac")) {
            return 1;
        }
        return 2;
    }

    /**
     * An identifier of this machine and user account, in the colon-separated form License
     * compares with the SystemId of a licence file.
     */
    private static String systemID() {
        String host = System.getenv("COMPUTERNAME");
        if (host == null) {
            host = System.getenv().getOrDefault("HOSTNAME", "");
        }
        return host.hashCode() + ":" + System.getProperty("user.name", "").hashCode() + ":"
                + System.getProperty("user.home", "").hashCode();
    }

    private static java.util.List<Field> storedFields() {
        java.util.List<Field> list = new java.util.ArrayList<Field>();
        for (Field f : AppPreferences.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && Modifier.isPublic(m) && !Modifier.isFinal(m) && !NOT_STORED.contains(f.getName())) {
                list.add(f);
            }
        }
        return list;
    }

    private static String key(String field) {
        for (String[] k : KEYS) {
            if (k[0].equals(field)) {
                return k[1];
            }
        }
        return field;
    }

    private static void load(Field f) {
        String key = key(f.getName());
        try {
            Class<?> t = f.getType();
            if (t == boolean.class) {
                f.setBoolean(null, prefs.getBoolean(key, f.getBoolean(null)));
            } else if (t == int.class) {
                f.setInt(null, prefs.getInt(key, f.getInt(null)));
            } else if (t == double.class) {
                f.setDouble(null, prefs.getDouble(key, f.getDouble(null)));
            } else if (t == Integer.class) {
                Integer v = (Integer) f.get(null);
                f.set(null, prefs.getInt(key, v == null ? 0 : v));
            } else if (t == String.class) {
                f.set(null, prefs.get(key, (String) f.get(null)));
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void store(Field f) {
        String key = key(f.getName());
        try {
            Class<?> t = f.getType();
            Object v = f.get(null);
            if (v == null) {
                prefs.remove(key);
            } else if (t == boolean.class) {
                prefs.putBoolean(key, (Boolean) v);
            } else if (t == int.class || t == Integer.class) {
                prefs.putInt(key, (Integer) v);
            } else if (t == double.class) {
                prefs.putDouble(key, (Double) v);
            } else if (t == String.class) {
                prefs.put(key, (String) v);
            }
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            // A value longer than Preferences.MAX_VALUE_LENGTH is not stored.
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, key, ex);
        }
    }

    /**
     * Rebuilds the settings that Options derives from others when they are edited.
     */
    private static void derive() {
        if (punctuationString.length() > 0) {
            punctuation = "[\\Q" + punctuationString + "\\E]";
        } else {
            punctuation = "";
        }
        whitespaceChars = null;
        if (whitespaceCharacters.indexOf("U+") != -1) {
            whitespaceChars = new char[20];
            String[] a = whitespaceCharacters.split("[, ]*U\\+");
            int k = 0;
            for (String hex : a) {
                if (hex.length() == 4) {
                    try {
                        whitespaceChars[k] = (char) Integer.parseInt(hex, 16);
                    } catch (NumberFormatException ex) {
                        whitespaceChars[k] = '\u0000';
                    }
                    if (++k == 20) {
                        break;
                    }
                }
            }
        }
    }
}
