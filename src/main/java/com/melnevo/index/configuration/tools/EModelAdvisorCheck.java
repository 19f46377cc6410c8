/*
 * Maps the display names of Model Advisor checks to enum constants that each carry a rule id and,
 * for some, a documentation link. getCheck resolves a name by exact string equality, using a map
 * that is built lazily on the first call under the class lock and then reused. Unknown names fall
 * back to the unsupported constant. Before the map is consulted, the model-metrics entry is
 * redirected to that same fallback whenever its feature toggle reports disabled. getGroup then
 * puts each constant under one of two labels, so unresolved names end up apart from recognised
 * checks.
 */
package com.melnevo.index.configuration.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Each constant holds three values: a display name that getCheck matches against report text, a
 * rule id that getRuleId returns as stored, and, for the constants declared before the first group
 * marker, a link string. Declaration order is the order values() yields, and that is also the
 * order in which getCheck inserts entries into its map. So if two constants ever shared a display
 * name, the error would be raised while inserting the later one.
 */
public enum EModelAdvisorCheck {
    /**
     * Three-argument form. The first string is the lookup key and must equal the report title
     * character for character, including case and spacing. The second is what getRuleId returns,
     * and the third is what getLink wraps. For example, getCheck("Check file names") returns this
     * constant, while "check file names" falls through to the unsupported constant, because
     * HashMap keys compare with String.equals.
     */
    CHECK_FILE_NAMES("Check file names", "mathworks.jmaab.ar_0001",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#ar_0001"),
    /**
     * A link split over several literals, as here, is joined by the compiler into one constant
     * string. The line breaks only affect source layout, and getLink returns the plain
     * concatenation with no characters added.
     */
    CHECK_FOLDER_NAMES("Check folder names", "mathworks.jmaab.ar_0002",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_c00fea0b-b4d1-4f67" +
                    "-8b33-8bdc37d54906"),
    /**
     * Display names are never trimmed or normalised, so a report title with a leading or trailing
     * blank would not reach this constant even though the words match.
     */
    CHECK_LENGTH_OF_MODEL_FILE_NAME("Check length of model file name", "mathworks.jmaab.jc_0241",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0241"),
    /**
     * The display name spans two literals, and the space at the end of the first one is part of
     * the key. Without it the joined name would run two words together, and a report using the
     * spaced title would resolve to the unsupported constant instead.
     */
    CHECK_LENGTH_OF_FOLDER_NAME_AT_EVERY_LEVEL_OF_MODEL_PATH("Check length of folder name at every level of model " +
            "path", "mathworks.jmaab.jc_0242",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0242"),
    /**
     * This key and the later "Check subsystem names" key differ only in the case of one letter.
     * Both fit in the lookup map because keys compare case-sensitively, so the duplicate test in
     * getCheck does not fire and each title resolves to its own constant.
     */
    CHECK_SUBSYSTEM_NAMES("Check Subsystem names", "mathworks.jmaab.jc_0201",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_bc20c9e7-6c45-4b78-9" +
                    "dfc-499ad93c2e99"),
    CHECK_CHARACTER_USAGE_IN_BLOCK_NAMES("Check character usage in block names", "mathworks.jmaab.jc_0231",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_40ec961d-4153-40db-a" +
                    "b5a-1cb724cce6fe"),
    CHECK_PORT_BLOCK_NAMES("Check port block names", "mathworks.jmaab.jc_0211",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_29819537-aa93-4dda" +
                    "-ba47-789cf5bc6a7b"),
    /**
     * Rule ids of neighbouring entries are independent strings. Nothing checks that ids follow a
     * numbering order or share a prefix, so a new entry may use any id the report produces.
     */
    CHECK_LENGTH_OF_SUBSYSTEM_NAMES("Check length of subsystem names", "mathworks.jmaab.jc_0243",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0243"),
    CHECK_LENGTH_OF_BLOCK_NAMES("Check length of block names", "mathworks.jmaab.jc_0247",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0247"),
    /**
     * Capitalised words such as "Inport" and "Outport" must match the report exactly. The lookup
     * does no case folding, so a title written in lower case resolves to the fallback.
     */
    CHECK_LENGTH_OF_INPORT_AND_OUTPORT_NAMES("Check length of Inport and Outport names", "mathworks.jmaab.jc_0244",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0244"),
    CHECK_USABLE_CHARACTERS_FOR_SIGNAL_NAMES_AND_BUS_NAMES("Check usable characters for signal names and bus " +
            "names", "mathworks.jmaab.jc_0222",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0222"),
    CHECK_USABLE_CHARACTERS_FOR_PARAMETER_NAMES("Check usable characters for parameter names",
            "mathworks.jmaab.jc_0232",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0232"),
    CHECK_LENGTH_OF_SIGNAL_AND_BUS_NAMES("Check length of signal and bus names", "mathworks.jmaab.jc_0245",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0245"),
    CHECK_LENGTH_OF_PARAMETER_NAMES("Check length of parameter names", "mathworks.jmaab.jc_0246",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0246"),
    /**
     * The name and the rule id sit on separate lines here, but each is a single argument. Swapping
     * the first two arguments would make the map key the id, and the title would no longer be
     * found.
     */
    CHECK_USABLE_CHARACTERS_FOR_STATEFLOW_DATA_NAMES("Check usable characters for Stateflow data names",
            "mathworks.jmaab.jc_0795",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0795"),
    CHECK_LENGTH_OF_STATEFLOW_DATA_NAME("Check length of Stateflow data name", "mathworks.jmaab.jc_0796",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0796"),
    /**
     * This rule id and the id of CHECK_DUPLICATION_OF_SIMULINK_DATA_OBJECT_NAMES further down end
     * in the same code but differ in prefix, so getRuleId returns two different strings. Only
     * display names are tested for uniqueness; rule ids are not.
     */
    CHECK_DUPLICATION_OF_SIMULINK_DATA_NAMES("Check duplication of Simulink data names", "mathworks.jmaab.jc_0791",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0791"),
    CHECK_UNUSED_DATA_IN_SIMULINK_MODEL("Check unused data in Simulink Model", "mathworks.jmaab.jc_0792",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_85f96b8b-7da7-49a2-a" +
                    "19f-e62dea254a37"),
    /**
     * The rule id is two literals joined at compile time. The stored id is the single joined
     * string, so comparisons against it behave as if it were written in one piece.
     */
    CHECK_FOR_UNUSED_DATA_IN_STATEFLOW_CHARTS("Check for unused data in Stateflow Charts", "mathworks.jmaab" +
            ".jc_0700",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw.jc_0700"),
    /**
     * Rule ids in this first block use more than one middle segment (compare this entry with its
     * neighbours). getRuleId hands back whichever string is stored, with no normalisation of the
     * prefix.
     */
    CHECK_USAGE_OF_RESTRICTED_VARIABLE_NAMES("Check usage of restricted variable names", "mathworks.maab.na_0019",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_f3c5361e-64b3-4f66-89" +
                    "e1-a8840fd7a5d9"),
    /**
     * The joined display name ends in "(vs. double)", with the period at the start of the second
     * literal. Any edit to either half must keep the parenthesis, period and space in place, or
     * the title stops matching.
     */
    CHECK_IMPLEMENT_LOGIC_SIGNALS_AS_BOOLEAN_DATA_VS_DOUBLE("Check Implement logic signals as Boolean data (vs" +
            ". double)", "mathworks.maab.jc_0011",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0tf-1"),
    /**
     * This link is three literals joined into one string. getLink wraps the joined value in an
     * Optional without checking its format.
     */
    CHECK_SIGNED_INTEGER_DIVISION_ROUNDING_MODE("Check Signed Integer Division Rounding mode",
            "mathworks.jmaab.jc_0642",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c-b153-961a1aa60b1b" + ".jc_0642"),
    CHECK_DIAGNOSTIC_SETTINGS_FOR_INCORRECT_CALCULATION_RESULTS("Check diagnostic settings for " +
            "incorrect calculation results", "mathworks.jmaab.jc_0806",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_b5ba01cd-bb5f-490d-9" +
                    "828-52f438e03364"),
    CHECK_MODEL_DIAGNOSTIC_PARAMETERS("Check model diagnostic parameters", "mathworks.maab.jc_0021",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0ty-1"),
    CHECK_FOR_SIMULINK_DIAGRAMS_USING_NONSTANDARD_DISPLAY_ATTRIBUTES("Check for Simulink diagrams using " +
            "nonstandard display attributes", "mathworks.maab.na_0004",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0yq-1"),
    CHECK_MODEL_FONT_SETTINGS("Check Model font settings", "mathworks.jmaab.db_0043",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#bruue27-1"),
    CHECK_WHETHER_BLOCK_NAMES_APPEAR_BELOW_BLOCKS("Check whether block names appear below blocks",
            "mathworks.maab.db_0142",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0nx-1"),
    CHECK_THE_DISPLAY_ATTRIBUTES_OF_BLOCK_NAMES("Check the display attributes of block names",
            "mathworks.maab.jc_0061",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0uf-1"),
    CHECK_FOR_NONDEFAULT_BLOCK_ATTRIBUTES("Check for nondefault block attributes", "mathworks.maab.db_0140",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#bruum7u-1"),
    /**
     * Each link is stored exactly as joined here. No code derives a link from the rule id, so
     * changing a rule id leaves the link untouched and vice versa.
     */
    CHECK_MODEL_DESCRIPTION("Check Model Description", "mathworks.jmaab.jc_0603",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_cd09e89e-ee5d-401d" + "-b012-97410dfac743"),
    CHECK_IF_BLOCKS_ARE_SHADED_IN_THE_MODEL("Check if blocks are shaded in the model", "mathworks.jmaab" +
            ".jc_0604",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0604"),
    /**
     * The rule id is split across two lines. The first piece ends without a dot and the second
     * starts with one, so the joined id contains exactly one separator at that point.
     */
    CHECK_FOR_UNCONNECTED_PORTS_AND_SIGNAL_LINES("Check for unconnected ports and signal lines",
            "mathworks.maab" +
                    ".db_0081",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0o2-1"),
    CHECK_SIGNAL_LINE_CONNECTIONS("Check signal line connections", "mathworks.jmaab.db_0032",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#db_0032"),
    /**
     * Some constants in this block store identical link strings, for example this one and
     * CHECK_POSITION_OF_SIGNAL_LABELS. Nothing compares links, so a shared link has no effect on
     * lookup or grouping.
     */
    CHECK_SIGNAL_FLOW_IN_MODEL("Check signal flow in model", "mathworks.maab.db_0141",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.mw_a754e00b-f8a9-4a48-93da-d520965da7e1"),
    CHECK_USAGE_OF_TUNABLE_PARAMETERS_IN_BLOCKS("Check usage of tunable parameters in blocks",
            "mathworks.maab.db_0110",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0qh-1"),
    /**
     * A constant's Java name plays no part in matching. Only the first constructor argument goes
     * into the lookup map, so renaming the constant alone changes nothing for getCheck.
     */
    CHECK_CONNECTIONS_BETWEEN_STRUCTURAL_SUBSYSTEMS("Check connections between structural subsystems",
            "mathworks" +
                    ".jmaab.jc_0171",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0171"),
    CHECK_FOR_CONSISTENCY_IN_MODEL_ELEMENT_NAMES("Check for consistency in model element names",
            "mathworks.jmaab.jc_0602",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_49613749-ad5b-40b8" + "-8099-266c0b396329"),
    CHECK_TRIGGER_SIGNAL_NAMES("Check trigger signal names", "mathworks.jmaab.jc_0281",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_8380193c-23b3-4299" + "-b9da-c0cca81100ec"),
    /**
     * Multi-line arguments like these are still one argument each. The constructor receives the
     * joined strings, so line breaks inside a literal chain never reach the stored fields.
     */
    CHECK_FOR_MIXING_BASIC_BLOCKS_AND_SUBSYSTEMS("Check for mixing basic blocks and subsystems",
            "mathworks" +
                    ".maab.db_0143",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0n9-1"),
    CHECK_FOR_AVOIDING_ALGEBRAIC_LOOPS_BETWEEN_SUBSYSTEMS("Check for avoiding algebraic loops between " +
            "subsystems", "mathworks.jmaab.jc_0653",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0653"),
    CHECK_FOR_PROHIBITED_SINK_BLOCKS("Check for prohibited sink blocks", "mathworks.maab.hd_0001",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0mj-1"),
    CHECK_USAGE_OF_VECTOR_AND_BUS_SIGNALS("Check usage of vector and bus signals", "mathworks.jmaab.na_0010",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#bruv9yl-1"),
    CHECK_POSITION_OF_SIGNAL_LABELS("Check position of signal labels", "mathworks.jmaab.db_0097",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.mw_a754e00b-f8a9-4a48-93da-d520965da7e1"),
    CHECK_SIGNAL_LINE_LABELS("Check signal line labels", "mathworks.maab.na_0008",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_1959b3f6-62eb-41d7" + "-ae15-bb408e1e6e35"),
    CHECK_FOR_PROPAGATED_SIGNAL_LABELS("Check for propagated signal labels", "mathworks.maab.na_0009",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_c8bee5b6-b877-4192" + "-a42a-0309bc6aa1a3"),
    CHECK_BLOCK_ORIENTATION("Check block orientation", "mathworks.jmaab.jc_0110",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0110"),
    /**
     * This title and the later "Check for indexing in blocks" are different keys, and their rule
     * ids share a trailing code under different prefixes. A report title reaches only the constant
     * whose display name it spells out exactly.
     */
    CHECK_INDEXING_MODE("Check Indexing Mode", "mathworks.jmaab.db_0112",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_51d8cd93-7a9a-45dd" + "-b4f5-d1b80a686e6f"),
    CHECK_IF_TUNABLE_BLOCK_PARAMETERS_ARE_DEFINED_AS_NAMED_CONSTANTS("Check if tunable block parameters are " +
            "defined as named constants", "mathworks.jmaab.jc_0645",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0645"),
    /**
     * The link fragment is built from three joined pieces. Because the result is a compile-time
     * constant, the joined link is fixed when the enum is loaded.
     */
    CHECK_FOR_SAMPLE_TIME_SETTING("Check for sample time setting", "mathworks.jmaab.jc_0641",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_5035f296-7089-4f60" + "-8d95-e12836d9f711"),
    CHECK_USAGE_OF_FIXED_POINT_DATA_TYPE_WITH_NON_ZERO_BIAS("Check usage of fixed-point data type with " +
            "non-zero bias", "mathworks.jmaab.jc_0643",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw.jc_0643"),
    CHECK_TYPE_SETTING_BY_DATA_OBJECTS("Check type setting by data objects", "mathworks.jmaab.jc_0644",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0644"),
    CHECK_POSITION_OF_CONDITIONAL_BLOCKS_AND_ITERATOR_BLOCKS("Check position of conditional blocks and " +
            "iterator blocks", "mathworks.jmaab.db_0146",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0pk-1"),
    CHECK_UNDEFINED_INITIAL_OUTPUT_FOR_CONDITIONAL_SUBSYSTEMS("Check undefined initial output for " +
            "conditional subsystems", "mathworks.jmaab.jc_0640",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#jc_0640"),
    CHECK_USAGE_OF_MERGE_BLOCK("Check usage of Merge block", "mathworks.jmaab.jc_0659",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw.jc_0659"),
    CHECK_LOGICAL_EXPRESSIONS_IN_IF_BLOCKS("Check logical expressions in If blocks", "mathworks.maab.na_0003",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_dd16a788-4d0f-4de8" + "-948c-ea686df77715"),
    /**
     * The slash in "default/else" is a plain character of the map key, so the report title must
     * contain it exactly.
     */
    CHECK_DEFAULT_ELSE_CASE_IN_SWITCH_CASE_BLOCKS_AND_IF_BLOCKS("Check default/else case in Switch Case " +
            "blocks and If blocks", "mathworks.jmaab.jc_0656",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0656"),
    CHECK_FUNDAMENTAL_LOGICAL_AND_NUMERICAL_OPERATIONS("Check fundamental logical and numerical operations",
            "mathworks.jmaab.na_0002",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_6960afb1-8131-4e0c" + "-9f70-a154f8ec9ec4"),
    CHECK_USAGE_OF_SUM_BLOCKS("Check usage of Sum blocks", "mathworks.jmaab.jc_0121",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_8080682e-1d43-49fc" + "-855e-889824890196"),
    CHECK_OPERATOR_ORDER_OF_PRODUCT_BLOCKS("Check operator order of Product blocks", "mathworks.jmaab.jc_0610",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0610"),
    CHECK_SIGNS_OF_INPUT_SIGNALS_IN_PRODUCT_BLOCKS("Check signs of input signals in product blocks",
            "mathworks" +
                    ".jmaab.jc_0611",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0611"),
    CHECK_FOR_PARENTHESES_IN_FCN_BLOCK_EXPRESSIONS("Check for parentheses in Fcn block expressions",
            "mathworks" +
                    ".jmaab.jc_0622",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0622"),
    CHECK_ICON_SHAPE_OF_LOGICAL_OPERATOR_BLOCKS("Check icon shape of Logical Operator blocks",
            "mathworks" +
                    ".jmaab.jc_0621",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0621"),
    CHECK_USAGE_OF_RELATIONAL_OPERATOR_BLOCKS("Check usage of Relational Operator blocks", "mathworks" +
            ".maab.jc_0131",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw00o-1"),
    /**
     * This name does not start with "Check" like most of its neighbours. The lookup uses only the
     * stored string, so neither the constant's Java name nor any wording convention affects
     * matching.
     */
    COMPARING_FLOATING_POINT_TYPES_IN_SIMULINK("Comparing floating point types in Simulink",
            "mathworks.jmaab" +
                    ".jc_0800",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0800"),
    CHECK_USAGE_OF_LOOKUP_TABLES("Check usage of Lookup Tables", "mathworks.jmaab.jc_0626",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw.jc_0626"),
    CHECK_USAGE_OF_MEMORY_AND_UNIT_DELAY_BLOCKS("Check usage of Memory and Unit Delay blocks",
            "mathworks" +
                    ".jmaab.jc_0623",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0623"),
    CHECK_FOR_CASCADED_UNIT_DELAY_BLOCKS("Check for cascaded Unit Delay blocks", "mathworks.jmaab.jc_0624",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_8fb00adb-c0bf-490f" + "-8cb5-22fb2fa5d9d6"),
    CHECK_USAGE_OF_DISCRETE_TIME_INTEGRATOR_BLOCK("Check usage of Discrete-Time Integrator block",
            "mathworks" +
                    ".jmaab.jc_0627",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_9c1d1a14-52a9-473e" + "-8849-efc7e64d599f"),
    CHECK_USAGE_OF_THE_SATURATION_BLOCKS("Check usage of the Saturation blocks", "mathworks.jmaab.jc_0628",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0628"),
    CHECK_OUTPUT_DATA_TYPE_OF_OPERATION_BLOCKS("Check output data type of operation blocks",
            "mathworks.jmaab" +
                    ".jc_0651",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_4fa60ed4-f7ea-4e68" + "-89a4-702458e44bb6"),
    CHECK_POSITION_OF_INPORT_AND_OUTPORT_BLOCKS("Check position of Inport and Outport blocks",
            "mathworks" +
                    ".jmaab.db_0042",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0m0-1"),
    CHECK_DISPLAY_FOR_PORT_BLOCKS("Check display for port blocks", "mathworks.maab.jc_0081",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0u0-1"),
    CHECK_SCOPE_OF_FROM_AND_GOTO_BLOCKS("Check scope of From and Goto blocks", "mathworks.maab.na_0011",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw03e-1"),
    CHECK_FOR_USAGE_OF_DATA_STORE_MEMORY_BLOCKS("Check for usage of Data Store Memory blocks", "mathworks.jmaab" +
            ".jc_0161",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_85497171-e2d5-4d18" + "-9e9d-82dbd061c13a"),
    CHECK_USAGE_OF_SWITCH_BLOCKS("Check usage of Switch blocks", "mathworks.maab.jc_0141",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#bruv687-1"),
    CHECK_INPUT_AND_OUTPUT_DATATYPE_FOR_SWITCH_BLOCKS("Check input and output datatype for Switch blocks",
            "mathworks.jmaab.jc_0650",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    "_54f98412-aa4a-4650-806a" + "-e34402d684aa"),
    CHECK_SETTINGS_FOR_DATA_PORTS_IN_MULTIPORT_SWITCH_BLOCKS("Check settings for data ports in Multiport " +
            "Switch blocks", "mathworks.jmaab.jc_0630",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0630"),
    /**
     * Its rule id shares its trailing code with CHECK_UNUSED_PORTS_IN_VARIANT_SUBSYSTEMS further
     * down, but the two ids differ in prefix and the two display names differ. Each title
     * therefore resolves to its own constant.
     */
    CHECK_FOR_MISSING_PORTS_IN_VARIANT_SUBSYSTEMS("Check for missing ports in Variant Subsystems",
            "mathworks" +
                    ".jmaab.na_0020",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_7b133788-3d20-4d10" + "-b32a-4e5b5c319799"),
    CHECK_USE_OF_DEFAULT_VARIANTS("Check use of default variants", "mathworks.maab.na_0036",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_b0ba3b1f-94c2-40fc" + "-9d4c-a58694ad972d"),
    CHECK_USE_OF_SINGLE_VARIABLE_VARIANT_CONDITIONALS("Check use of single variable variant conditionals",
            "mathworks" +
                    ".maab.na_0037",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_bd29fead-d44e-43e4" + "-bf4b-546142b5a69c"),
    CHECK_FOR_STRONG_DATA_TYPING_WITH_SIMULINK_I_O("Check for Strong Data Typing with Simulink I/O",
            "mathworks" +
                    ".jmaab.db_0122",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0r2-1"),
    /**
     * The link is broken in the middle of a fragment. The joined value has no gap, so the pieces
     * must not gain or lose characters when edited.
     */
    CHECK_FOR_NAMES_OF_STATEFLOW_PORTS_AND_ASSOCIATED_SIGNALS("Check for names of Stateflow ports and " +
            "associated signals", "mathworks.maab.db_0123",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0" +
                    "2k-1"),
    CHECK_DEFINITION_OF_STATEFLOW_DATA("Check definition of Stateflow data", "mathworks.jmaab.db_0125",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_8859f927-769f-407f" + "-ab2e-b1c0221b83e2"),
    CHECK_DEFINITION_OF_STATEFLOW_EVENTS("Check definition of Stateflow events", "mathworks.jmaab.db_0126",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_c16b1933-2f5f-4fb1" + "-8670-dad5c70787d0"),
    CHECK_USABLE_NUMBER_FOR_FIRST_INDEX("Check usable number for first index", "mathworks.jmaab.jc_0701",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0701"),
    CHECK_EXECUTION_TIMING_FOR_DEFAULT_TRANSITION_PATH("Check execution timing for default transition path",
            "mathworks.jmaab.jc_0712",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw.jc_0712"),
    CHECK_SCOPE_OF_DATA_IN_PARALLEL_STATES("Check scope of data in parallel states", "mathworks.jmaab.jc_0722",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0722"),
    CHECK_FOR_UNCONNECTED_OBJECTS_IN_STATEFLOW_CHARTS("Check for unconnected objects in Stateflow Charts",
            "mathworks" +
                    ".jmaab.jc_0797",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0797"),
    CHECK_USAGE_OF_EXCLUSIVE_AND_DEFAULT_STATES_IN_STATE_MACHINES("Check usage of exclusive and default " +
            "states in state machines", "mathworks.maab.db_0137",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#briw0s" +
                    "m-1"),
    CHECK_FOR_PARALLEL_STATEFLOW_STATE_USED_FOR_GROUPING("Check for parallel Stateflow state used for " +
            "grouping", "mathworks.jmaab.jc_0721",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0721"),
    /**
     * This title differs from the later "Check Stateflow transition appearance" only by the word
     * "for". As whole-string keys they do not collide, and neither title resolves to the other
     * constant.
     */
    CHECK_FOR_STATEFLOW_TRANSITION_APPEARANCE("Check for Stateflow transition appearance",
            "mathworks.jmaab" +
                    ".db_0129",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#db_0129"),
    CHECK_DEFAULT_TRANSITION_PLACEMENT_IN_STATEFLOW_CHARTS("Check default transition placement in " +
            "Stateflow charts", "mathworks.jmaab.jc_0531",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#jmaab_jc_0531"),
    CHECK_USAGE_OF_TRANSITIONS_TO_EXTERNAL_STATES("Check usage of transitions to external states",
            "mathworks" +
                    ".jmaab.jc_0723",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_822e8edf-4466-464f" + "-b448-3be0ae4d0018"),
    CHECK_FOR_UNEXPECTED_BACKTRACKING_IN_STATE_TRANSITIONS("Check for unexpected backtracking in state " +
            "transitions", "mathworks.jmaab.jc_0751",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0751"),
    CHECK_STARTING_POINT_OF_INTERNAL_TRANSITION_IN_STATEFLOW("Check starting point of internal transition " +
            "in Stateflow", "mathworks.jmaab.jc_0760",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0760"),
    CHECK_USAGE_OF_INTERNAL_TRANSITIONS_IN_STATEFLOW_STATES("Check usage of internal transitions in " +
            "Stateflow states", "mathworks.jmaab.jc_0763",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0763"),
    CHECK_PROHIBITED_COMBINATION_OF_STATE_ACTION_AND_FLOW_CHART("Check prohibited combination of state " +
            "action and flow chart", "mathworks.jmaab.jc_0762",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0762"),
    CHECK_TRANSITION_ORIENTATIONS_IN_FLOW_CHARTS("Check transition orientations in flow charts",
            "mathworks" +
                    ".maab.db_0132",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#bruujm0-1"),
    CHECK_USAGE_OF_UNCONDITIONAL_TRANSITIONS_IN_FLOW_CHARTS("Check usage of unconditional transitions in " +
            "flow charts", "mathworks.jmaab.jc_0773",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_70e611ef-3136-47eb" + "-9452-f3741fc7e04b"),
    CHECK_TERMINAL_JUNCTIONS_IN_STATEFLOW("Check terminal junctions in Stateflow", "mathworks.jmaab.jc_0775",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_002f3eee-ca69-4b01" + "-b112-4314d7cde1ec"),
    CHECK_USAGE_OF_STATEFLOW_COMMENTS("Check usage of Stateflow comments", "mathworks.jmaab.jc_0738",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0738"),
    CHECK_STATEFLOW_CHART_ACTION_LANGUAGE("Check Stateflow chart action language", "mathworks.jmaab.jc_0790",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#jc_0790"),
    CHECK_USAGE_OF_NUMERIC_LITERALS_IN_STATEFLOW("Check usage of numeric literals in Stateflow",
            "mathworks" +
                    ".jmaab.jc_0702",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_4d608893-5e5e-4016" + "-8fdb-6e8ef424e774"),
    CHECK_FOR_POINTERS_IN_STATEFLOW_CHARTS("Check for pointers in Stateflow charts", "mathworks.maab.jm_0011",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#bsclf2w-1"),
    CHECK_FOR_USAGE_OF_EVENTS_AND_BROADCASTING_EVENTS_IN_STATEFLOW_CHARTS("Check for usage of events and " +
            "broadcasting events in Stateflow charts", "mathworks.jmaab.jm_0012",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#bsclf3t-1"),
    CHECK_ORDER_OF_STATE_ACTION_TYPES("Check order of state action types", "mathworks.jmaab.jc_0733",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d361cbc6-0b07-4109" + "-a757-43c1b193efe7"),
    CHECK_REPETITION_OF_ACTION_TYPES("Check repetition of Action types", "mathworks.jmaab.jc_0734",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0734"),
    CHECK_IF_STATE_ACTION_TYPE_EXIT_IS_USED_IN_THE_MODEL("Check if state action type 'exit' is used in the " +
            "model", "mathworks.jmaab.jc_0740",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_fdbb7c13-5232-4646" + "-ba62-beaaef22630d"),
    CHECK_UPDATES_TO_VARIABLES_USED_IN_STATE_TRANSITION_CONDITIONS("Check updates to variables used in " +
            "state transition conditions", "mathworks.jmaab.jc_0741",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0741"),
    CHECK_USAGE_OF_TRANSITION_CONDITIONS_IN_STATEFLOW_TRANSITIONS("Check usage of transition conditions " +
            "in Stateflow transitions", "mathworks.jmaab.jc_0772",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0772"),
    CHECK_CONDITION_ACTIONS_AND_TRANSITION_ACTIONS_IN_STATEFLOW("Check condition actions and transition " +
            "actions in Stateflow", "mathworks.jmaab.jc_0753",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0753"),
    CHECK_FOR_MATLAB_EXPRESSIONS_IN_STATEFLOW_CHARTS("Check for MATLAB expressions in Stateflow charts",
            "mathworks.jmaab.db_0127",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#db_0127"),
    /**
     * The rule id's literals start on the same line as the end of the display name. The comma
     * after the name closes that argument, and only the two id pieces that follow are joined.
     */
    CHECK_USAGE_OF_FLOATING_POINT_EXPRESSIONS_IN_STATEFLOW_CHARTS("Check usage of floating-point " +
            "expressions in Stateflow charts", "mathworks" +
            ".maab.jc_0481",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#bsclgeo-8"),
    CHECK_STATEFLOW_OPERATORS("Check Stateflow operators", "mathworks.jmaab.na_0001",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_76d22057-bfa6-4f06" + "-af86-80a56e030196"),
    CHECK_PROHIBITED_COMPARISON_OPERATION_OF_LOGICAL_TYPE_SIGNALS("Check prohibited comparison operation " +
            "of logical type signals", "mathworks.jmaab.jc_0655",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw.jc_0655"),
    CHECK_USAGE_OF_UNARY_MINUS_OPERATIONS_IN_STATEFLOW_CHARTS("Check usage of unary minus operations in " +
            "Stateflow charts", "mathworks.maab.jc_0451",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#bsclgeo-1"),
    CHECK_FOR_IMPLICIT_TYPE_CASTING_IN_STATEFLOW("Check for implicit type casting in Stateflow",
            "mathworks" +
                    ".jmaab.jc_0802",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_a59a7d9a-cf44-4dcf-aef1" + "-750140c786bd"),
    /**
     * Two separate constants cover similar-sounding uniqueness checks here and on the next entry.
     * Their display names differ, so each is its own map key, and the duplicate test only compares
     * the full strings.
     */
    CHECK_UNIQUENESS_OF_STATEFLOW_STATE_AND_DATA_NAMES("Check uniqueness of Stateflow State and Data names",
            "mathworks.jmaab.jc_0732",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0732"),
    CHECK_UNIQUENESS_OF_STATE_NAMES("Check uniqueness of State names", "mathworks.jmaab.jc_0730",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0730"),
    CHECK_USAGE_OF_STATE_NAMES("Check usage of State names", "mathworks.jmaab.jc_0731",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0731"),
    CHECK_ENTRY_FORMATTING_IN_STATE_BLOCKS_IN_STATEFLOW_CHARTS("Check entry formatting in State blocks in " +
            "Stateflow charts", "mathworks.maab.jc_0501",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#briw01l-1"),
    CHECK_INDENTATION_OF_CODE_IN_STATEFLOW_STATES("Check indentation of code in Stateflow states",
            "mathworks" +
                    ".jmaab.jc_0736",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0736"),
    CHECK_FOR_USAGE_OF_TEXT_INSIDE_STATES("Check for usage of text inside states", "mathworks.jmaab.jc_0739",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_d60c90ef-1b61-495c" + "-b153-961a1aa60b1b.jc_0739"),
    CHECK_PLACEMENT_OF_LABEL_STRING_IN_TRANSITIONS("Check placement of Label String in Transitions",
            "mathworks" +
                    ".jmaab.jc_0770",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#jc_0770"),
    CHECK_POSITION_OF_COMMENTS_IN_TRANSITION_LABELS("Check position of comments in transition labels",
            "mathworks.jmaab.jc_0771",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_2e0dff1a-87f8-43dd-ad9d" + "-78365141ee51"),
    CHECK_USAGE_OF_PARENTHESES_IN_STATEFLOW_TRANSITIONS("Check usage of parentheses in Stateflow " +
            "transitions", "mathworks.jmaab.jc_0752",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw" +
                    ".jc_0752"),
    CHECK_FOR_COMMENTS_IN_UNCONDITIONAL_TRANSITIONS("Check for comments in unconditional transitions",
            "mathworks.jmaab.jc_0774",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_1cdd90d9-61bf-4e7f" + "-94ab-58ec9debfb54"),
    CHECK_RETURN_VALUE_ASSIGNMENTS_IN_STATEFLOW_GRAPHICAL_FUNCTIONS("Check return value assignments in " +
            "Stateflow graphical functions", "mathworks.maab.jc_0511",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#bruu28k-1"),
    CHECK_USAGE_OF_SIMULINK_FUNCTION_IN_STATEFLOW("Check usage of Simulink function in Stateflow",
            "mathworks" +
                    ".jmaab.na_0042",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_ee6d8382-3a43-41df-a3e1" + "-20b13d01dbfc"),
    CHECK_USE_OF_SIMULINK_IN_STATEFLOW_CHARTS("Check use of Simulink in Stateflow charts",
            "mathworks" +
                    ".maab.na_0039",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_e7d54a5d-c878-4760" + "-8600-a30b7f1c6fa6"),
    /**
     * The link ends with a joined suffix. getLink returns the combined text, not the separate
     * pieces.
     */
    CHECK_MATLAB_FUNCTION_METRICS("Check MATLAB Function metrics", "mathworks.maab.himl_0003",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#btynn0l" + "-1"),
    CHECK_MATLAB_CODE_FOR_GLOBAL_VARIABLES("Check MATLAB code for global variables", "mathworks.maab.na_0024",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#bt6olva-1"),
    CHECK_USAGE_OF_ENUMERATED_VALUES("Check usage of enumerated values", "mathworks.maab.na_0031",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#na_0031"),
    CHECK_INPUT_AND_OUTPUT_SETTINGS_OF_MATLAB_FUNCTIONS("Check input and output settings of MATLAB " +
            "Functions", "mathworks.maab.na_0034",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#btxzgds-1"),
    /**
     * The display name, rule id and link follow one another on one line. Argument order, not line
     * layout, decides which field each string fills.
     */
    CHECK_THE_NUMBER_OF_FUNCTION_CALLS_IN_MATLAB_FUNCTION_BLOCKS("Check the number of function calls in " +
            "MATLAB Function blocks", "mathworks.maab.na_0017", "https://www.mathworks.com/help/slcheck/ref/mab" +
            "-jmaab" +
            "-model-advisor-checks.html#mw.na_0017"),
    CHECK_USAGE_OF_CHARACTER_VECTOR_INSIDE_MATLAB_FUNCTION_BLOCK("Check usage of character vector inside " +
            "MATLAB Function block", "mathworks.maab.na_0021",
            "https://www.mathworks" + ".com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_bb52c7d8-a6e3-4ac2" +
                    "-8a2b-e490de980ef9"),
    CHECK_USAGE_OF_RECOMMENDED_PATTERNS_FOR_SWITCH_CASE_STATEMENTS("Check usage of recommended patterns " +
            "for Switch/Case statements", "mathworks.maab.na_0022",
            "https://www" + ".mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html#mw_424a1617-8f0f-49d8" +
                    "-b25b-dda3323c1847"),
    /**
     * This is the last constant built with a link. Every constant declared after it uses the
     * two-argument constructor, so getLink returns an empty Optional for all of them.
     */
    CHECK_FOR_USE_OF_C_STYLE_COMMENT_SYMBOLS("Check for use of C-style comment symbols", "mathworks.jmaab" +
            ".jc_0801",
            "https://www.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html" +
                    "#mw_b9022458-fa39-4dae" + "-b6fb-9d8a0a33531d"),

    // NAAB Checks
    CHECK_NUMBER_OF_STATES_PER_CONTAINER("Check number of Stateflow states per container", "mathworks.naab.na_0040"),
    /**
     * First of the two-argument entries. The delegating constructor sets link to null, so callers
     * of getLink must handle an absent value for every constant from here down.
     */
    CHECK_PORT_BLOCK_IN_SIMULINK_MODELS("Check positioning and configuration of ports", "mathworks.naab.db_0042"),
    /**
     * Rule ids in this group reuse trailing codes from the first block under a different prefix.
     * getRuleId keeps them apart because it returns the full string.
     */
    CHECK_USABLE_CHARACTERS_FOR_SUBSYSTEM_NAMES("Check subsystem names", "mathworks.naab.jc_0201"),
    /**
     * The constant's Java name and its display name describe different things. getCheck("Check for
     * matching port and signal names") returns this constant, while passing the constant's own
     * name as text resolves to the fallback, because the map is keyed only by display names.
     */
    CHECK_CONSISTENCY_IN_MODEL_ELEMENT_NAMES("Check for matching port and signal names",
            "mathworks.naab.jc_0602"),
    CHECK_SIMULINK_SIGNAL_APPEARANCE("Check Simulink signal appearance", "mathworks.naab.db_0032"),
    CHECK_MAINTAINING_SIGNAL_FLOW_WHEN_USING_GOTO_AND_FROM_BLOCKS("Check usage of Goto and From blocks between " +
            "Subsystems", "mathworks.naab.jc_0171"),
    /**
     * The same pattern applies here: lookup goes by the stored title about nested states, not by
     * the wording of the constant name.
     */
    CHECK_LEVELS_IN_STATEFLOW_CHARTS("Check nested states in Stateflow charts", "mathworks.naab.na_0038"),

    /**
     * From here on, rule ids are spelled out as lower-case slugs rather than short codes.
     * getRuleId does not depend on the format and returns whatever string is stored.
     */
    BAN_NONVIRTUAL_BUS("Ban Nonvirtual Bus", "mathworks.naab.ban_nonvirtual_bus"),
    BANNED_BLOCKS("Banned Blocks", "mathworks.naab.banned_blocks"),
    CHECK_BUS_USAGE("Check bus usage", "mathworks.naab.check_bus_usage"),
    CHECK_CHARACTER_USAGE_IN_SIGNAL_LABELS("Check character usage in signal labels",
            "mathworks.naab.check_character_usage_in_signal_labels"),
    CHECK_CODE_GENERATION_IDENTIFIER_FORMATS_USED_FOR_MODEL_REFERENCE("Check code generation identifier formats " +
            "used for model reference",
            "mathworks.naab.check_code_generation_identifier_formats_used_for_model_reference"),
    CHECK_COMPATIBILITY_WITH_SIMULINK_DESIGN_VERIFIER("Check compatibility with Simulink Design Verifier",
            "mathworks.naab.check_compatibility_with_simulink_design_verifier"),
    CHECK_FONT_FORMATTING("Check font formatting", "mathworks.naab.check_font_formatting"),
    CHECK_FOR_BITWISE_OPERATIONS_IN_STATEFLOW_CHARTS("Check for bitwise operations in Stateflow charts",
            "mathworks.naab.check_for_bitwise_operations_in_stateflow_charts"),
    /**
     * The space before "production" sits at the start of the second literal, so the joined title
     * has exactly one space after "C/C++". Moving the split without keeping that single space
     * would break the match.
     */
    CHECK_FOR_BLOCKS_NOT_RECOMMENDED_FOR_C_C_PRODUCTION_CODE_DEPLOYMENT("Check for blocks not recommended for C/C++" +
            " production code deployment",
            "mathworks.naab.check_for_blocks_not_recommended_for_c_c_production_code_deployment"),
    CHECK_FOR_BLOCKS_NOT_SUPPORTED_BY_CODE_GENERATION("Check for blocks not supported by code generation",
            "mathworks.naab.check_for_blocks_not_supported_by_code_generation"),
    CHECK_FOR_BLOCKS_THAT_HAVE_CONSTRAINTS_ON_TUNABLE_PARAMETERS("Check for blocks that have constraints on " +
            "tunable parameters",
            "mathworks.naab.check_for_blocks_that_have_constraints_on_tunable_parameters"),
    /**
     * The parentheses after the function name are part of the key, so a report title without them
     * would miss this constant.
     */
    CHECK_FOR_CALLS_TO_SLDATATYPEANDSCALE("Check for calls to slDataTypeAndScale()",
            "mathworks.naab.check_for_calls_to_sldatatypeandscale"),
    CHECK_FOR_COMPARISON_OPERATIONS_IN_STATEFLOW_CHARTS("Check for comparison operations in Stateflow charts",
            "mathworks.naab.check_for_comparison_operations_in_stateflow_charts"),
    CHECK_FOR_DISCRETE_TIME_INTEGRATOR_BLOCKS_WITH_INITIAL_CONDITION_UNCERTAINTY("Check for Discrete-Time " +
            "Integrator blocks with initial condition uncertainty",
            "mathworks.naab.check_for_discrete_time_integrator_blocks_with_initial_condition_uncertainty"),
    CHECK_FOR_EQUALITY_OPERATIONS_BETWEEN_FLOATING_POINT_EXPRESSIONS_IN_STATEFLOW_CHARTS("Check for equality " +
            "operations between floating-point expressions in Stateflow charts",
            "mathworks.naab.check_for_equality_operations_between_floating_point_expressions_in_stateflow_charts"),
    CHECK_FOR_EVENT_BROADCASTS_IN_STATEFLOW_CHARTS("Check for event broadcasts in Stateflow charts",
            "mathworks.naab.check_for_event_broadcasts_in_stateflow_charts"),
    CHECK_FOR_INCONSISTENT_VECTOR_INDEXING_METHODS("Check for inconsistent vector indexing methods",
            "mathworks.naab.check_for_inconsistent_vector_indexing_methods"),
    CHECK_FOR_MATLAB_FUNCTION_INTERFACES_WITH_INHERITED_PROPERTIES("Check for MATLAB Function interfaces with " +
            "inherited properties",
            "mathworks.naab.check_for_matlab_function_interfaces_with_inherited_properties"),
    CHECK_FOR_MODEL_REFERENCE_CONFIGURATION_MISMATCH("Check for model reference configuration mismatch",
            "mathworks.naab.check_for_model_reference_configuration_mismatch"),
    CHECK_FOR_OPTIMAL_BUS_VIRTUALITY("Check for optimal bus virtuality",
            "mathworks.naab.check_for_optimal_bus_virtuality"),
    CHECK_FOR_PARAMETER_TUNABILITY_INFORMATION_IGNORED_FOR_REFERENCED_MODELS("Check for parameter " +
            "tunability information ignored for referenced models",
            "mathworks.naab.check_for_parameter_tunability_information_ignored_for_referenced_models"),
    CHECK_FOR_POTENTIALLY_DELAYED_FUNCTION_CALL_BLOCK_RETURN_VALUES("Check for potentially delayed " +
            "function-call block return values",
            "mathworks.naab.check_for_potentially_delayed_function_call_block_return_values"),
    CHECK_FOR_PROHIBITED_BLOCKS_IN_DISCRETE_CONTROLLERS("Check for prohibited blocks in discrete controllers",
            "mathworks.naab.check_for_prohibited_blocks_in_discrete_controllers"),
    CHECK_FOR_ROOT_INPORTS_WITH_MISSING_PROPERTIES("Check for root Inports with missing properties",
            "mathworks.naab.check_for_root_inports_with_missing_properties"),
    /**
     * The rule id is two joined literals. The first ends without a dot and the second begins with
     * one, so the stored id contains a single separator.
     */
    CHECK_FOR_UNARY_MINUS_OPERATIONS_ON_UNSIGNED_INTEGERS_IN_STATEFLOW_CHARTS("Check for unary minus " +
            "operations on unsigned integers in Stateflow charts",
            "mathworks.naab" + ".check_for_unary_minus_operations_on_unsigned_integers_in_stateflow_charts"),
    /**
     * "Check for unconnected objects" and the earlier title that extends it with more words are
     * separate keys. Matching is whole-string equality with no prefix or substring search, so
     * neither resolves to the other constant.
     */
    CHECK_FOR_UNCONNECTED_OBJECTS("Check for unconnected objects",
            "mathworks.naab.check_for_unconnected_objects"),
    CHECK_MODEL_FOR_FOREIGN_CHARACTERS("Check model for foreign characters",
            "mathworks.naab.check_model_for_foreign_characters"),
    CHECK_MODEL_OBJECT_NAMES("Check model object names", "mathworks.naab.check_model_object_names"),
    CHECK_POSITION_OF_TRIGGER_AND_ENABLE_BLOCKS("Check position of Trigger and Enable blocks",
            "mathworks.naab.check_position_of_trigger_and_enable_blocks"),
    CHECK_RETURN_VALUE_ASSIGNMENTS_OF_GRAPHICAL_FUNCTIONS_IN_STATEFLOW_CHARTS("Check return value assignments of" +
            " graphical functions in Stateflow charts",
            "mathworks.naab" + ".check_return_value_assignments_of_graphical_functions_in_stateflow_charts"),
    CHECK_ROOT_MODEL_INPORT_BLOCK_SPECIFICATIONS("Check root model Inport block specifications",
            "mathworks.naab.check_root_model_inport_block_specifications"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_BUS_CONNECTIVITY("Check safety-related diagnostic settings for " +
            "bus connectivity",
            "mathworks.naab.check_safety_related_diagnostic_settings_for_bus_connectivity"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_COMPATIBILITY("Check safety-related diagnostic settings for " +
            "compatibility",
            "mathworks.naab.check_safety_related_diagnostic_settings_for_compatibility"),
    /**
     * When an argument breaks before its dot, as here, the joined id is unchanged. The break
     * exists only in the source text.
     */
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_DATA_USED_FOR_DEBUGGING("Check safety-related diagnostic " +
            "settings for data used for debugging",
            "mathworks.naab" +
                    ".check_safety_related_diagnostic_settings_for_data_used_for_debugging"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_MODEL_REFERENCING("Check safety-related diagnostic settings for" +
            " model referencing",
            "mathworks.naab.check_safety_related_diagnostic_settings_for_model_referencing"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_SAMPLE_TIME("Check safety-related diagnostic settings for sample" +
            " time",
            "mathworks.naab.check_safety_related_diagnostic_settings_for_sample_time"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_SAVING("Check safety-related diagnostic settings for saving",
            "mathworks.naab.check_safety_related_diagnostic_settings_for_saving"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_SOLVERS("Check safety-related diagnostic settings for solvers",
            "mathworks.naab.check_safety_related_diagnostic_settings_for_solvers"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_FOR_TYPE_CONVERSIONS("Check safety-related diagnostic settings for " +
            "type conversions",
            "mathworks.naab" + ".check_safety_related_diagnostic_settings_for_type_conversions"),
    CHECK_SAFETY_RELATED_DIAGNOSTIC_SETTINGS_THAT_APPLY_TO_FUNCTION_CALL_CONNECTIVITY("Check safety-related " +
            "diagnostic settings that apply to function-call connectivity",
            "mathworks.naab" +
                    ".check_safety_related_diagnostic_settings_that_apply_to_function_call_connectivity"),
    CHECK_SAFETY_RELATED_MODEL_REFERENCING_SETTINGS("Check safety-related model referencing settings",
            "mathworks.naab.check_safety_related_model_referencing_settings"),
    CHECK_SAMPLE_TIMES_AND_TASKING_MODE("Check sample times and tasking mode",
            "mathworks.naab.check_sample_times_and_tasking_mode"),
    CHECK_SOLVER_FOR_CODE_GENERATION("Check solver for code generation",
            "mathworks.naab.check_solver_for_code_generation"),
    CHECK_STATE_MACHINE_TYPE_OF_STATEFLOW_CHARTS("Check state machine type of Stateflow charts",
            "mathworks.naab.check_state_machine_type_of_stateflow_charts"),
    CHECK_STATEFLOW_CHARTS_FOR_ORDERING_OF_STATES_AND_TRANSITIONS("Check Stateflow charts for ordering of states " +
            "and transitions",
            "mathworks.naab" + ".check_stateflow_charts_for_ordering_of_states_and_transitions"),
    /**
     * Rule ids in this group mirror their titles in lower case with underscores, but nothing
     * derives one from the other. Editing the title does not update the id.
     */
    CHECK_STATEFLOW_CHARTS_FOR_UNIQUELY_DEFINED_DATA_OBJECTS("Check Stateflow charts for uniquely defined data " +
            "objects",
            "mathworks.naab" +
                    ".check_stateflow_charts_for_uniquely_defined_data_objects"),
    CHECK_STATEFLOW_DATA_OBJECTS_WITH_LOCAL_SCOPE("Check Stateflow data objects with local scope",
            "mathworks.naab.check_stateflow_data_objects_with_local_scope"),
    CHECK_STATEFLOW_DEBUGGING_OPTIONS("Check Stateflow debugging options",
            "mathworks.naab.check_stateflow_debugging_options"),
    CHECK_TRANSITION_ACTIONS_IN_STATEFLOW_CHARTS("Check transition actions in Stateflow charts",
            "mathworks.naab.check_transition_actions_in_stateflow_charts"),
    CHECK_TRIGGER_AND_ENABLE_BLOCK_NAMES("Check Trigger and Enable block names",
            "mathworks.naab.check_trigger_and_enable_block_names"),
    CHECK_USAGE_OF_BUSES_AND_MUX_BLOCKS("Check usage of buses and Mux blocks",
            "mathworks.naab.check_usage_of_buses_and_mux_blocks"),
    CHECK_USAGE_OF_DISCRETE_TIME_INTEGRATOR_BLOCKS("Check usage of Discrete-Time Integrator blocks",
            "mathworks.naab.check_usage_of_discrete_time_integrator_blocks"),
    CHECK_USAGE_OF_FUNCTION_CALL_CONNECTIONS("Check usage of function-call connections",
            "mathworks.naab.check_usage_of_function_call_connections"),
    CHECK_USAGE_OF_LOGIC_AND_BIT_OPERATIONS_BLOCKS("Check usage of Logic and Bit Operations blocks",
            "mathworks.naab.check_usage_of_logic_and_bit_operations_blocks"),
    CHECK_USAGE_OF_LOOKUP_TABLE_BLOCKS("Check usage of lookup table blocks",
            "mathworks.naab.check_usage_of_lookup_table_blocks"),
    /**
     * "Check usage of Merge blocks" differs from the earlier "Check usage of Merge block" only by
     * the plural. Both are distinct keys, and a report title must carry the exact form to reach
     * the intended constant.
     */
    CHECK_USAGE_OF_MERGE_BLOCKS("Check usage of Merge blocks", "mathworks.naab.check_usage_of_merge_blocks"),
    CHECK_USAGE_OF_OUTPORT_BLOCKS("Check usage of Outport blocks", "mathworks.naab.check_usage_of_outport_blocks"),
    CHECK_USAGE_OF_PORTS_AND_SUBSYSTEMS_BLOCKS("Check usage of Ports and Subsystems blocks",
            "mathworks.naab.check_usage_of_ports_and_subsystems_blocks"),
    CHECK_USAGE_OF_RETURN_VALUES_FROM_A_GRAPHICAL_FUNCTION_IN_STATEFLOW_CHARTS("Check usage of return values from" +
            " a graphical function in Stateflow charts",
            "mathworks.naab" + ".check_usage_of_return_values_from_a_graphical_function_in_stateflow_charts"),
    CHECK_USAGE_OF_SIGNAL_ROUTING_BLOCKS("Check usage of Signal Routing blocks",
            "mathworks.naab.check_usage_of_signal_routing_blocks"),
    CHECK_USAGE_OF_STATEFLOW_CONSTRUCTS("Check usage of Stateflow constructs",
            "mathworks.naab.check_usage_of_stateflow_constructs"),
    CHECK_VISIBILITY_OF_BLOCK_PORT_NAMES("Check visibility of block port names",
            "mathworks.naab.check_visibility_of_block_port_names"),
    /**
     * Short titles like these are still matched whole and case-sensitively. "Detect dead logic" in
     * lower case would map to the unsupported constant.
     */
    DETECT_DEAD_LOGIC("Detect Dead Logic", "mathworks.naab.detect_dead_logic"),
    DETECT_DIVISION_BY_ZERO("Detect Division By Zero", "mathworks.naab.detect_division_by_zero"),
    DETECT_INTEGER_OVERFLOW("Detect Integer Overflow", "mathworks.naab.detect_integer_overflow"),
    DETECT_OUT_OF_BOUND_ARRAY_ACCESS("Detect Out Of Bound Array Access",
            "mathworks.naab.detect_out_of_bound_array_access"),
    DETECT_VIOLATION_OF_SPECIFIED_INTERMEDIATE_MINIMUM_AND_MAXIMUM_VALUES("Detect Violation of Specified " +
            "Intermediate Minimum and Maximum Values",
            "mathworks.naab" +
                    ".detect_violation_of_specified_intermediate_minimum_and_maximum_values"),
    DISPLAY_MODEL_METRICS_AND_COMPLEXITY_REPORT("Display model metrics and complexity report",
            "mathworks.naab.display_model_metrics_and_complexity_report"),
    DISPLAY_MODEL_VERSION_INFORMATION("Display model version information",
            "mathworks.naab.display_model_version_information"),
    IDENTIFY_AUTOMATIC_UNIT_CONVERSIONS_IN_THE_MODEL("Identify automatic unit conversions in the model",
            "mathworks.naab.identify_automatic_unit_conversions_in_the_model"),
    IDENTIFY_DISABLED_LIBRARY_LINKS("Identify disabled library links",
            "mathworks.naab.identify_disabled_library_links"),
    IDENTIFY_DISALLOWED_UNIT_SYSTEMS_IN_THE_MODEL("Identify disallowed unit systems in the model",
            "mathworks.naab.identify_disallowed_unit_systems_in_the_model"),
    IDENTIFY_MODEL_REFERENCE_VARIANTS_AND_VARIANT_SUBSYSTEMS_THAT_OVERRIDE_VARIANT_CHOICE("Identify model " +
            "reference variants and variant subsystems that override variant choice",
            "mathworks.naab" +
                    ".identify_model_reference_variants_and_variant_subsystems_that_override_variant_choice"),
    /**
     * The commas in this title are part of the key, and so is the space at the start of the second
     * literal.
     */
    IDENTIFY_UNCONNECTED_LINES_INPUT_PORTS_AND_OUTPUT_PORTS("Identify unconnected lines, input ports, and output" +
            " ports",
            "mathworks.naab.identify_unconnected_lines_input_ports_and_output_ports"),
    IDENTIFY_UNDEFINED_UNITS_IN_THE_MODEL("Identify undefined units in the model",
            "mathworks.naab.identify_undefined_units_in_the_model"),
    IDENTIFY_UNIT_MISMATCHES_IN_THE_MODEL("Identify unit mismatches in the model",
            "mathworks.naab.identify_unit_mismatches_in_the_model"),
    IDENTIFY_UNRESOLVED_LIBRARY_LINKS("Identify unresolved library links",
            "mathworks.naab.identify_unresolved_library_links"),
    /**
     * getCheck diverts this entry. When its exact display name is looked up and the feature toggle
     * reports disabled, the method returns the unsupported constant before consulting the map.
     * This constant is therefore reachable from getCheck only while the toggle is enabled. Its
     * rule id uses a prefix different from its neighbours, and getRuleId returns it unchanged.
     */
    NORDEX_MODEL_METRICS("Nordex Model Metrics", "cqse.nordex.nordex_model_metrics"),
    /**
     * Entries after the toggle-guarded one are looked up normally. The toggle test in getCheck
     * compares only against that single display name.
     */
    ONE_BASED_VECTOR_INDEXING("One-based Vector Indexing", "mathworks.naab.one_based_vector_indexing"),

    // MAAB Checks
    CHECK_UNUSED_PORTS_IN_VARIANT_SUBSYSTEMS("Check unused ports in Variant Subsystems", "maab.na_0020"),
    /**
     * Ids in this group omit the leading segment that the entries above start with. They are kept
     * verbatim, so a consumer comparing ids must use these exact, shorter strings.
     */
    CHECK_FOR_INDEXING_IN_BLOCKS("Check for indexing in blocks", "maab.db_0112"),
    /**
     * Its id shares a trailing code with CHECK_FOR_STATEFLOW_TRANSITION_APPEARANCE under a
     * different prefix. The two display names differ as well, so the two constants stay separate
     * in the lookup map.
     */
    CHECK_STATEFLOW_TRANSITION_APPEARANCE("Check Stateflow transition appearance", "maab.db_0129"),
    CHECK_REUSE_OF_VARIABLES_WITHIN_A_STATEFLOW_SCOPE("Check reuse of Variables within a Stateflow scope",
            "maab.jc_0491"),
    CHECK_DUPLICATION_OF_SIMULINK_DATA_OBJECT_NAMES("Check duplication of Simulink Data Object names",
            "jmaab.jc_0791"),

    // HISM Checks
    CHECK_USAGE_OF_ABS_BLOCKS("Check usage of Abs blocks", "hism.hisl_0001"),
    /**
     * Ids in this group have two segments. They are stored as written, and getRuleId adds nothing.
     */
    CHECK_USAGE_OF_FOR_AND_WHILE_ITERATOR_SUBSYSTEMS("Check usage of For and While Iterator subsystems",
            "hism.hisl_0007"),
    CHECK_USAGE_OF_FOR_ITERATOR_BLOCKS("Check usage of For Iterator blocks", "hism.hisl_0008"),
    CHECK_USAGE_OF_IF_BLOCKS_AND_IF_ACTION_SUBSYSTEM_BLOCKS("Check usage of If blocks and If Action Subsystem " +
            "blocks", "hism.hisl_0010"),
    CHECK_USAGE_OF_CONDITIONALLY_EXECUTED_SUBSYSTEMS("Check usage of conditionally executed subsystems",
            "hism.hisl_0012"),
    CHECK_USAGE_OF_BIT_OPERATION_BLOCKS("Check usage of bit operation blocks", "hism.hisl_0019"),
    CHECK_USAGE_OF_ASSIGNMENT_BLOCKS("Check usage of Assignment blocks", "hism.hisl_0029"),
    CHECK_USAGE_OF_GAIN_BLOCKS("Check usage of Gain blocks", "hism.hisl_0066"),
    /**
     * The name string on the continued line completes this constant's second argument, the rule
     * id. The display name is the first argument on the line above.
     */
    CHECK_DATA_TYPES_FOR_BLOCKS_WITH_INDEX_SIGNALS("Check data types for blocks with index signals",
            "hism.hisl_0022"),
    CHECK_USAGE_OF_VARIANT_BLOCKS("Check usage of variant blocks", "hism.hisl_0023"),
    CHECK_USAGE_OF_BITWISE_OPERATIONS_IN_STATEFLOW_CHARTS("Check usage of bitwise operations in Stateflow charts",
            "hism.hisf_0003"),
    CHECK_FOR_INAPPROPRIATE_USE_OF_TRANSITION_PATHS("Check for inappropriate use of transition paths",
            "hism.hisf_0014"),
    CHECK_USAGE_OF_SHIFT_OPERATIONS_FOR_STATEFLOW_DATA("Check usage of shift operations for Stateflow data",
            "hism.hisf_0064"),
    CHECK_ASSIGNMENT_OPERATIONS_IN_STATEFLOW_CHARTS("Check assignment operations in Stateflow charts",
            "hism.hisf_0065"),
    CHECK_STATEFLOW_CHARTS_FOR_UNARY_OPERATORS("Check Stateflow charts for unary operators", "hism.hisf_0211"),
    CHECK_MATLAB_CODE_ANALYZER_MESSAGES("Check MATLAB Code Analyzer messages", "hism.himl_0004"),
    /**
     * Slashes in the title are literal characters of the key and must appear in the report text
     * exactly as written.
     */
    CHECK_IF_ELSEIF_ELSE_PATTERNS_IN_MATLAB_FUNCTION_BLOCKS("Check if/elseif/else patterns in MATLAB Function " +
            "blocks", "hism.himl_0006"),
    CHECK_SWITCH_STATEMENTS_IN_MATLAB_FUNCTION_BLOCKS("Check switch statements in MATLAB Function blocks",
            "hism.himl_0007"),
    CHECK_USAGE_OF_RELATIONAL_OPERATORS_IN_MATLAB_FUNCTION_BLOCKS("Check usage of relational operators in " +
            "MATLAB Function blocks", "hism.himl_0008"),
    CHECK_USAGE_OF_EQUALITY_OPERATORS_IN_MATLAB_FUNCTION_BLOCKS("Check usage of equality operators in MATLAB " +
            "Function blocks", "hism.himl_0009"),
    CHECK_USAGE_OF_LOGICAL_OPERATORS_AND_FUNCTIONS_IN_MATLAB_FUNCTION_BLOCKS("Check usage of logical operators " +
            "and functions in MATLAB Function blocks", "hism.himl_0010"),
    /**
     * Last entry of the group. The next constants use yet another id form, and since ids are
     * free-form strings, no change to the lookup is needed for it.
     */
    CHECK_TYPE_AND_SIZE_OF_CONDITION_EXPRESSIONS("Check type and size of condition expressions",
            "hism.himl_0011"),

    /**
     * These ids use a different leading segment and camel-case identifiers. getRuleId returns them
     * unchanged, as it does for every constant.
     */
    CHECK_BUS_SIGNALS_TREATED_AS_VECTORS("Check bus signals treated as vectors", "design.BusTreatedAsVector"),
    /**
     * The long display name is a single literal. Its commas, hyphens and spaces are all part of
     * the map key.
     */
    CHECK_DELAY_UNIT_DELAY_AND_ZERO_ORDER_HOLD_BLOCKS_FOR_RATE_TRANSITION("Check Delay, Unit Delay and Zero-Order Hold blocks for rate transition",
            "design.ReplaceZOHDelayByRTB"),

    // Melnevo specific checks
    MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK("Checks not supported by Melnevo's Model Advisor report parser",
            "cqse.mathworks.melnevo_unsupported_model_advisor_check"),
    /**
     * Last constant; the semicolon ends the constant list. getGroup singles out only the
     * unsupported constant, so this one belongs to the general group rather than the unsupported
     * one. getCheck returns it only for its exact display name.
     */
    MELNEVO_ABNORMAL_EXIT_IN_MODEL_ADVISOR_CHECK("Abnormal model-advisor check termination",
            "mathworks.naab.melnevo_abnormal_exit_in_model_advisor_check");

    /**
     * Serves as the lookup key in getCheck and as the value of getName. It must be unique across
     * all constants, because building the map throws on the first repeat.
     */
    private final String name;

    /**
     * Returned unchanged by getRuleId. Unlike name, it is never checked for duplicates, and
     * several constants share a trailing code with different prefixes.
     */
    private final String ruleId;

    /**
     * Null for every constant created through the two-argument constructor. It is read only
     * through getLink, which wraps it in an Optional.
     */
    private final String link;

    /**
     * Built lazily by the first getCheck call that gets past the toggle test, then reused. The
     * field is not volatile, but every getCheck call that reads it first acquires the class-level
     * lock. The building thread's release of that lock makes the filled map visible to those later
     * callers.
     */
    private static Map<String, EModelAdvisorCheck> checksByName;

    /**
     * Delegates with a null link, so all three fields are assigned in one place. Constants using
     * this form report an empty Optional from getLink.
     */
    EModelAdvisorCheck(String name, String ruleId) {
        this(name, ruleId, null);
    }

    /**
     * Stores the arguments as given, with no validation or trimming. Whatever text a constant
     * passes is exactly what the lookup and the getters see.
     */
    EModelAdvisorCheck(String name, String ruleId, String link) {
        this.name = name;
        this.ruleId = ruleId;
        this.link = link;
    }

    /**
     * Retrieve an {@link EModelAdvisorCheck} for the given check name.
     *
     * @param name A check name as it appears in the Matlab Model Advisor.
     * @return the {@link EModelAdvisorCheck} or the {@link #MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK} if no such
     *         check is known.
     */
    public static EModelAdvisorCheck getCheck(String name) {
        // This test runs before the map is touched and on every call, and isEnabled() is consulted
        // each time rather than cached here. The name is the argument to equals, so a null name
        // just makes the test false. For example, with the toggle off, looking up the
        // model-metrics title returns the unsupported constant; with it on, the same call reaches
        // the map and returns the model-metrics constant.
        if (NORDEX_MODEL_METRICS.name.equals(name)
                && !EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM.isEnabled()) {
            // A warning is logged on every diverted call, so a report that lists this check
            // several times produces one warning per occurrence.
            LogManager.getLogger()
                    .warn("Categorizing \"" + NORDEX_MODEL_METRICS.name + "\" as unsupported since the " +
                            "contoso feature toggle is not enabled.");
            // Returning early skips the map entirely, so this path works even before the map has
            // been built.
            return MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK;
        }
        // Concurrent first calls serialise on this class-level lock, so only one thread builds the
        // map. Later calls still take the lock briefly each time before the lookup.
        synchronized (EModelAdvisorCheck.class) {
            // The field is null only until the first successful build starts. After that, the
            // block does nothing but this test.
            if (EModelAdvisorCheck.checksByName == null) {
                // The map is assigned before it is filled, but no other thread can read it in the
                // meantime. Any thread that reaches it in this method must first acquire the lock
                // the builder is holding.
                EModelAdvisorCheck.checksByName = new HashMap<>();
                // values() yields constants in declaration order, so the first constant carrying a
                // given name is stored and a later one with the same name triggers the error.
                for (EModelAdvisorCheck check : values()) {
                    // HashMap.put returns the previous value for the key, so a non-null result
                    // means two constants share a display name. The comparison is exact and
                    // case-sensitive, so names that differ only in case, or by an extra word,
                    // pass.
                    if (EModelAdvisorCheck.checksByName.put(check.name, check) != null) {
                        // AssertionError is an Error, not an Exception, so it escapes catch blocks
                        // written for Exception. Because the map is built lazily, it surfaces at
                        // the first lookup rather than when the enum loads.
                        throw new AssertionError("Duplicate check for name " + check.name);
                    }
                }
            }
        }
        // A null name finds no entry, because every inserted key is a non-null literal, so it also
        // yields the fallback. For example, getCheck("Check Indexing Mode") returns
        // CHECK_INDEXING_MODE, while getCheck("Check indexing mode") returns the unsupported
        // constant.
        return EModelAdvisorCheck.checksByName.getOrDefault(name, EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK);
    }

    /**
     * Returns the same string used as the lookup key. As long as display names stay unique, which
     * the map build enforces, getCheck(c.getName()) returns c, except for the model-metrics
     * constant while its toggle is disabled.
     */
    public String getName() {
        return name;
    }

    /**
     * Gives an empty Optional for the two-argument constants and a present value for those
     * declared with a link.
     */
    public Optional<String> getLink() {
        return Optional.ofNullable(link);
    }

    /**
     * @return the id used to refer to the rule
     */
    public String getRuleId() {
        // No formatting is applied. Depending on the group where the constant is declared, the id
        // may be a short code, a long slug or a camel-case identifier.
        return ruleId;
    }

    /**
     * Only the unsupported constant gets its own label. Unknown names returned by getCheck, and
     * the model-metrics entry when the toggle diverts it, are therefore grouped apart from every
     * recognised check.
     */
    public String getGroup() {
        if (this == MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
            return "Unsupported Model Advisor Checks";
        }
        // Every other constant shares this label, including the abnormal-exit one, since the
        // comparison above uses identity against a single constant.
        return "Model Advisor Checks";
    }
}
