package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/** Represents a single node (i.e. method) in the TestGap tree map visualization. */
@ExportToTypeScript
@JsonDeserialize
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	private static final long serialVersionUID = 1L;

	/** Is set as the number of execution, if no execution count was available. */
	public static final long NO_COUNT_AVAILABLE = -1L;

	protected static final String METHOD_NAME_PROPERTY = "methodName";

	@JsonProperty("region")
	private final OffsetBasedRegion region;

	@JsonProperty("start")
	private Integer start = 0;

	@JsonProperty("end")
	private Integer end = 0;

	@JsonProperty(METHOD_NAME_PROPERTY)
	private final String methodName;

	/**
	 * The
	 *
	 * {@link ETestGapState} is only set if at least one coverage execution is
	 * available. If not, it will be set as "NA".
	 */
	@JsonProperty("state")
	private final ETestGapState state;

	/**
	 * The count represents the number of times a method was executed.
	 * <p>
	 * If no execution count is available it is {@link #NO_COUNT_AVAILABLE}.
	 */
	@JsonProperty("count")
	private long count;

	@JsonProperty("lastChangedInIssueId")
	private MelnevoIssue.@Nullable MelnevoIssueId lastChangedInIssueId = null;

	@JsonProperty("lastChangedTimestamp")
	private @Nullable Long lastChangedTimestamp = null;

	@JsonCreator
	@SuppressWarnings("unused")
	public MethodBasedTreeMapNode() {
		// Jackson needs a no-argument constructor; it starts from an empty path, a zero-length
		// region and state NA, and the JSON properties then overwrite these values.
		this("");
	}

	/** Creates an empty tree map node for the component contained in the given uniform path. */
	public MethodBasedTreeMapNode(String uniformPath) {
		// Intermediate package and folder nodes get no method name, area 0 and state NA, so their
		// area comes only from recalculateAreaAggregates over their children.
		this(uniformPath, new OffsetBasedRegion(0, 0), "", 0, ETestGapState.NA, null, null);
	}

	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double weight,
								  ETestGapState state, MelnevoIssue.MelnevoIssueId lastChangedInIssueId, Long lastChangedTimestamp) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = weight;
		this.state = state;
		// This constructor never receives a count, so the serializer leaves "count" out of the
		// JSON for these nodes.
		this.count = NO_COUNT_AVAILABLE;
		this.lastChangedInIssueId = lastChangedInIssueId;
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double weight,
								  long count) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = weight;
		this.count = count;

		// The state is derived only from the count: exactly 0 gives NOT_EXECUTED, and every other
		// value, including NO_COUNT_AVAILABLE (-1), gives EXECUTED.
		if (count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		} else {
			this.state = ETestGapState.EXECUTED;
		}
	}

	public void setArea(double area) {
		this.area = area;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public String getMethodName() {
		return methodName;
	}

	@Override
	public String getText() {
		// For example, a node at "src/A.java" with region 10-42 and method "foo" yields
		// "src/A.java:10-42", a line separator, then "foo".
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR
				+ this.methodName;
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public ETestGapState getState() {
		return state;
	}

	public MelnevoIssue.MelnevoIssueId getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	public Long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	public OffsetBasedRegion getRegion() {
		return region;
	}

	public long getCount() {
		return count;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public void setEnd(Integer end) {
		this.end = end;
	}

	/**
	 * Finds or creates the tree map node for the given uniform file path below the given root note.
	 * <p>
	 * Creates new nodes for any missing elements on the way.
	 */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		// Each path segment becomes one level of the tree, and children are looked up by element
		// name, so two nodes sharing a prefix share their parent nodes.
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		MethodBasedTreeMapNode currentNode = root;
		for (String part : parts) {
			MethodBasedTreeMapNode child = currentNode.getChild(part);
			if (child == null) {
				// The child path is built from the parent's path, so the root's uniform path must
				// be the common prefix of all paths added beneath it.
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new MethodBasedTreeMapNode(childUniformPath);
				currentNode.addChild(child);
			}

			currentNode = child;
		}

		return currentNode;
	}

	public static MethodBasedTreeMapNode createMethodNode(UsageInfo usageInfo) {
		String methodName = "";
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
		}
		// The node area is the region length, so a method spanning offsets 100 to 150 weighs 50 in
		// the layout.
		return new MethodBasedTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(), methodName, usageInfo.getAssociatedRegion().getLength(),
				usageInfo.getExecutionCount());
	}
}
