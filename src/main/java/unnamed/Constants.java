/*
 * Holds application-wide static data: a reassignable brand string, small byte arrays, several
 * emoticon text tables, bit masks, status names with category ids, and many MenuCommand slots.
 * Apart from laterPreset, every MenuCommand field starts as null and must be assigned by other
 * code before it is read, since reading one earlier yields null. Because the class extends
 * BaseConfig, BaseConfig's static initialization runs first, and the initializers here then run
 * top to bottom the first time Constants is used.
 */
package unnamed;

/**
 * Declared final, so it cannot be subclassed, and every member is static, so no instance is needed
 * to reach any of this data.
 */
public final class Constants extends BaseConfig {

    /**
     * Not final, so any class may reassign it at run time, and every later reader sees the new
     * value.
     */
    public static String brandName = "BRANDNAME";

    /**
     * A one-element byte array; final fixes only the reference, so code holding the array can
     * still overwrite its byte and change it for every other user.
     */
    public static final byte[] separatorBytes = {0x5A};

    /**
     * Two-element byte array; the same rule applies, since its elements stay writable despite
     * final.
     */
    public static final byte[] defaultBytes = {0x00, 0x00};

    /**
     * Twenty-six short faces, mostly without a '-' nose. String comparison is case-sensitive, so
     * ':X' and ':x' are separate entries. ':)' is a prefix of ':))' and comes before it in the
     * array.
     */
    public static final String[] emoticonsAscii = {
            ":D",
            "}:)",
            ":Z",
            "B)",
            "%)",
            ":E",
            ":)",
            ":X",
            ":x",
            ":))",
            "X(",
            "X)",
            "-:",
            "Q)",
            ":G",
            "P)",
            ":O",
            ":{",
            ":B",
            ":,",
            ":|",
            ":p",
            "B|",
            ";-)",
            ":[",
            ":?"
    };

    /**
     * Twenty-eight entries that mix faces with upper-case starred words, one of which contains a
     * space. ':’(' uses a typographic right quote rather than the ASCII apostrophe of ':'(' in
     * emoticonsWink, so the two strings never compare equal. '>:0' ends in the digit zero, while
     * emoticonsWink has '>:O' with a letter. In source, ':-\\' is the three characters colon,
     * dash, backslash.
     */
    public static final String[] emoticonsExtended = {
            ":-)",
            ")-:",
            ";-)",
            ":-P",
            "*JOKINGLY*",
            ":’(",
            "*KISSED*",
            ":-*",
            ":-[",
            "O:-)",
            ":-X",
            ":-\\",
            ">:0",
            ":-D",
            ":-$",
            "=-O",
            "*-)",
            "[:-}",
            "*TIRED*",
            ":-!",
            "*STOP*",
            "*KISSING*",
            "]:->",
            "@}->--",
            "@=",
            "*THUMBS UP*",
            "*DRINK*",
            "*IN LOVE*"
    };

    /**
     * Sixteen entries, eleven of which appear verbatim in emoticonsExtended. ':-(' and '8-)' do
     * not appear there, and ">:O" and ":'(" differ from their counterparts there by one character.
     */
    public static final String[] emoticonsWink = {
            ":-)",
            ";-)",
            "O:-)",
            ":-D",
            ":-\\",
            ">:O",
            ":'(",
            ":-[",
            "=-O",
            ":-P",
            ":-*",
            ":-(",
            ":-$",
            ":-X",
            "8-)",
            ":-!"
    };

    /**
     * Eighty entries in two halves of forty: entry i and entry i+40 are the same face without and
     * with a '-' nose. For example, index 2 ':D' pairs with index 42 ':-D', and index 24 ';)'
     * pairs with index 64 ';-)'. Pairs 0/40 and 22/62 carry the nose in the first half instead.
     * Where a face already has a nose, both halves hold the same string, as ':-&' at 3 and 43
     * does, so the array contains duplicates.
     */
    public static final String[] emoticonsLong = {
            ":-)",
            ":))",
            ":D",
            ":-&",
            ":|",
            ":-S",
            ">:P",
            "=P~",
            ":X",
            "B-)",
            ":-?",
            ":P",
            "(:|",
            ">:D<",
            ":-W",
            "~X(",
            "O:-)",
            ":-B",
            ">:)",
            ":-$",
            ":>",
            ";;)",
            ":-O",
            "@-)",
            ";)",
            "X-(",
            ":\">",
            "<:-P",
            ":-/",
            "/:)",
            "8-|",
            "=))",
            "L-)",
            ":*",
            "#-O",
            "#:-S",
            ":-SS",
            ":(",
            ":^O",
            "=((",
            ":)",
            ":-))",
            ":-D",
            ":-&",
            ":-|",
            ":-S",
            ">:P",
            "=P~",
            ":X",
            "B-)",
            ":-?",
            ":-P",
            "(:|",
            ">:D<",
            ":-W",
            "~X(",
            "O:-)",
            ":-B",
            ">:)",
            ":-$",
            ":->",
            ";;)",
            ":O",
            "@-)",
            ";-)",
            "X(",
            ":\">",
            "<:-P",
            ":-/",
            "/:)",
            "8-|",
            "=))",
            "L-)",
            ":-*",
            "#-O",
            "#:-S",
            ":-SS",
            ":-(",
            ":^O",
            "=(("
    };

    /**
     * One hundred fifty entries in two halves of seventy-five: entry i+75 repeats entry i, adding
     * a '-' nose where the first half has a two-character face. For example, index 0 ':)' pairs
     * with index 75 ':-)', and index 42 ':[' pairs with index 117 ':-['. Parenthesised codes such
     * as '(H)' or '(BRB)', and faces such as ":'(", appear unchanged in both halves, so most
     * strings occur twice.
     */
    public static final String[] emoticonsAll = {
            ":)",
            ":D",
            ";)",
            ":O",
            ":P",
            "(H)",
            ":@",
            ":$",
            ":S",
            ":(",
            ":'(",
            ":|",
            "(6)",
            "(A)",
            "(L)",
            "(U)",
            "(M)",
            "(@)",
            "(&)",
            "(S)",
            "(*)",
            "(~)",
            "(8)",
            "(E)",
            "(F)",
            "(W)",
            "(O)",
            "(K)",
            "(G)",
            "(^)",
            "(P)",
            "(I)",
            "(C)",
            "(T)",
            "({)",
            "(})",
            "(B)",
            "(D)",
            "(Z)",
            "(X)",
            "(Y)",
            "(N)",
            ":[",
            "(NAH)",
            "(#)",
            "(R)",
            ":-#",
            "8O|",
            "8-|",
            "^O)",
            ":-*",
            "+O(",
            "(SN)",
            "(TU)",
            "(PL)",
            "(||)",
            "(PI)",
            "(SO)",
            "(AU)",
            "(AP)",
            "(UM)",
            "(IP)",
            "(CO)",
            "(MP)",
            "(BRB)",
            "(ST)",
            "(H5)",
            "(MO)",
            "(BAH)",
            ":^)",
            "*-)",
            "(LI)",
            "<:O)",
            "8-)",
            "|-)",
            ":-)",
            ":-D",
            ";-)",
            ":-O",
            ":-P",
            "(H)",
            ":-@",
            ":-$",
            ":-S",
            ":-(",
            ":'(",
            ":-|",
            "(6)",
            "(A)",
            "(L)",
            "(U)",
            "(M)",
            "(@)",
            "(&)",
            "(S)",
            "(*)",
            "(~)",
            "(8)",
            "(E)",
            "(F)",
            "(W)",
            "(O)",
            "(K)",
            "(G)",
            "(^)",
            "(P)",
            "(I)",
            "(C)",
            "(T)",
            "({)",
            "(})",
            "(B)",
            "(D)",
            "(Z)",
            "(X)",
            "(Y)",
            "(N)",
            ":-[",
            "(NAH)",
            "(#)",
            "(R)",
            ":-#",
            "8O|",
            "8-|",
            "^O)",
            ":-*",
            "+O(",
            "(SN)",
            "(TU)",
            "(PL)",
            "(||)",
            "(PI)",
            "(SO)",
            "(AU)",
            "(AP)",
            "(UM)",
            "(IP)",
            "(CO)",
            "(MP)",
            "(BRB)",
            "(ST)",
            "(H5)",
            "(MO)",
            "(BAH)",
            ":^)",
            "*-)",
            "(LI)",
            "<:O)",
            "8-)",
            "|-)"
    };

    /**
     * Nine masks built from only three values, each a single bit: 0x80000 is bit 19, 0x400 is bit
     * 10 and 0x200000 is bit 21. The same mask repeats at several indexes.
     */
    public static final int flagMasks[] = {
            0x80000, 0x80000, 0x80000, 0x400, 0x200000, 0x200000, 0x200000, 0x400, 0x400
    };

    /**
     * Thirteen names, the same count as categoryIds below; the first six are whole words and the
     * last seven are one- or two-letter abbreviations.
     */
    public static final String[] statusNames = {
            "Admin", "Topic", "Name", "None", "Open", "Type", "IM", "GR", "PR", "F", "N", "P", "T"
    };

    /**
     * Thirteen ids, the same length as statusNames, stored unsorted, so finding the position of a
     * given id needs a search rather than direct indexing.
     */
    public static final int[] categoryIds = {
            2, 43, 21, 22, 24, 45, 18, 13, 26, 11, 23, 31, 44
    };

    /**
     * Preset command slots; none is assigned here, so each stays null until other code creates it.
     */
    public static MenuCommand presetDefault;
    public static MenuCommand presetAlpha;
    public static MenuCommand presetBravo;
    public static MenuCommand presetCharlie;
    public static MenuCommand presetDelta;
    public static MenuCommand presetEcho;
    public static MenuCommand presetFoxtrot;
    public static MenuCommand presetGolf;
    public static MenuCommand presetHotel;
    public static MenuCommand presetIndia;
    public static MenuCommand presetJuliett;
    public static MenuCommand presetKilo;
    public static MenuCommand signOutCommand;
    public static MenuCommand presetMike;
    public static MenuCommand presetNovember;
    public static MenuCommand presetOscar;
    public static MenuCommand presetPapa;
    public static MenuCommand presetQuebec;
    public static MenuCommand presetRomeo;
    public static MenuCommand presetSierra;
    public static MenuCommand presetTango;
    public static MenuCommand presetUniform;
    public static MenuCommand presetVictor;
    public static MenuCommand presetWhiskey;
    public static MenuCommand presetXray;
    public static MenuCommand presetYankee;
    public static MenuCommand presetZulu;
    /**
     * Further command slots, each null until it is set elsewhere.
     */
    public static MenuCommand extraAlpha;
    public static MenuCommand extraBravo;
    public static MenuCommand extraCharlie;
    public static MenuCommand extraEcho;
    public static MenuCommand extraFoxtrot;
    public static MenuCommand extraGolf;
    public static MenuCommand extraHotel;
    public static MenuCommand selectedTextCommand;
    public static MenuCommand extraJuliett;
    public static MenuCommand extraKilo;
    public static MenuCommand extraLima;
    public static MenuCommand extraMike;
    public static MenuCommand extraNovember;
    public static MenuCommand sendCommand;
    public static MenuCommand extraPapa;
    public static MenuCommand closeChatCommand;
    public static MenuCommand extraRomeo;
    public static MenuCommand extraSierra;
    public static MenuCommand extraTango;
    public static MenuCommand extraUniform;
    public static MenuCommand viewCommand;
    public static MenuCommand hideCommand;
    public static MenuCommand callCommand;

    /**
     * Option commands, which start out null just like the slots above.
     */
    public static MenuCommand openLinkCommand;
    public static MenuCommand optionDelta;
    public static MenuCommand optionEcho;
    public static MenuCommand optionFoxtrot;
    public static MenuCommand optionGolf;
    public static MenuCommand optionHotel;
    public static MenuCommand optionIndia;
    public static MenuCommand optionJuliett;
    public static MenuCommand optionLima;
    public static MenuCommand optionNovember;
    public static MenuCommand optionOscar;
    public static MenuCommand optionPapa;
    public static MenuCommand optionQuebec;
    public static MenuCommand optionRomeo;
    public static MenuCommand optionSierra;
    public static MenuCommand optionTango;
    public static MenuCommand optionUniform;
    public static MenuCommand optionVictor;
    public static MenuCommand optionWhiskey;
    public static MenuCommand optionXray;
    public static MenuCommand optionYankee;
    public static MenuCommand optionZulu;

    static {
        // Unused local list of grouping domains
        String[] groupingDomains = {
                "yahoo",
                "aol",
                "love",
                "hotmail",
                "msn",
                "passport"
        };
    }

    /**
     * Starts null. presetCount is set to 4 independently of any array, and both fields are
     * non-final, so other code may change either one.
     */
    public static MenuCommand presetArray[] = null;
    public static int presetCount = 0x4;
    /**
     * The only MenuCommand built during class initialization, so it is non-null as soon as
     * Constants has been initialized.
     */
    public static MenuCommand laterPreset = new MenuCommand("Later", 0x1, 0x1);
    /**
     * Allow and deny commands start null, like the presets.
     */
    public static MenuCommand allowCommand;
    public static MenuCommand denyCommand;
    // Commands of the contact list (ChatCanvas2) and its menus.
    public static MenuCommand sendMessageCommand;
    public static MenuCommand openConversationCommand;
    public static MenuCommand viewConversationCommand;
    public static MenuCommand closeConversationCommand;
    public static MenuCommand saveConversationCommand;
    public static MenuCommand inviteCommand;
    public static MenuCommand conversationMenuCommand;
    public static MenuCommand contactMenuCommand;
    public static MenuCommand contactActionsCommand;
    public static MenuCommand contactDetailsCommand;
    public static MenuCommand manageContactCommand;
    public static MenuCommand addContactCommand;
    public static MenuCommand deleteContactCommand;
    public static MenuCommand renameContactCommand;
    public static MenuCommand blockCommand;
    public static MenuCommand unblockCommand;
    public static MenuCommand sendFileCommand;
    public static MenuCommand groupMenuCommand;
    public static MenuCommand expandGroupCommand;
    public static MenuCommand collapseGroupCommand;
    public static MenuCommand addGroupCommand;
    public static MenuCommand deleteGroupCommand;
    public static MenuCommand moveToGroupCommand;
    public static MenuCommand contactsMenuCommand;
    public static MenuCommand showOfflineCommand;
    public static MenuCommand refreshListCommand;
    public static MenuCommand clearSearchCommand;
    public static MenuCommand statusMenuCommand;
    public static MenuCommand setOnlineCommand;
    public static MenuCommand setBusyCommand;
    public static MenuCommand setAwayCommand;
    public static MenuCommand setInvisibleCommand;
    public static MenuCommand customStatusCommand;
    public static MenuCommand statusMessageCommand;
    public static MenuCommand toolsCommand;
    public static MenuCommand alertsCommand;
    public static MenuCommand accountsCommand;
    public static MenuCommand historyCommand;
    public static MenuCommand aboutCommand;
    public static MenuCommand helpTopicsCommand;
    public static MenuCommand signInCommand;
    // Commands of ChatController's own screens: sign-in submit (labelled per account), the name
    // editor's action, the details link, archive overwrite and open, and the subscription link.
    public static MenuCommand submitCommand;
    public static MenuCommand actionCommand;
    public static MenuCommand linkCommand;
    public static MenuCommand overwriteCommand;
    public static MenuCommand urlCommand;
    public static MenuCommand openArchiveCommand;
    /**
     * A second preset array, separate from presetArray, that is also null until it is assigned.
     */
    public static MenuCommand presetList[] = null;
}
