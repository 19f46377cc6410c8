package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class representing a node in a treemap. Nodes can be rendered both as inner nodes and as leaves. They may also be
 * hierarchically nested.
 *
 * In addition to the base node it stores method information (region, method name, state and execution count).
 */
@ExportToTypeScript
@JsonDeserialize
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Counter value if no counter value available */
	public static final long NO_COUNT_AVAILABLE = -1L;

	/** Property name for the method name */
	protected static final String METHOD_NAME_PROPERTY = "methodName";

	/** Represents the region in which the method is located */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/** The start line of the region */
	@JsonProperty("start")
	private Integer start = 0;

	/** The end line of the region */
	@JsonProperty("end")
	private Integer end = 0;

	/** The name of this method */
	@JsonProperty(METHOD_NAME_PROPERTY)
	private final String methodName;

	/** state of the method (e.g. executed or not executed) */
	@JsonProperty("state")
	private final ETestGapState state;

	/** coverage counter of the method represented by number of executions */
	@JsonProperty("count")
	private long count;

	/** the last time and issue this node was changed (may be {@code null} if this info is not available) */
	@JsonProperty("lastChangedInIssueId")
	@Nullable
	private String lastChangedInIssueId = null;
	@JsonProperty("lastChangedTimestamp")
	@Nullable
	private Long lastChangedTimestamp = null;

	/** Constructor to enable deserialization */
	@JsonCreator
	public MethodBasedTreeMapNode() {
		// The empty uniform path gives a node that Jackson then fills field by field through the
		// @JsonProperty annotations.
		this("");
	}

	/** Constructor for empty treemap (area is 0) */
	public MethodBasedTreeMapNode(String uniformPath) {
		// Empty region, zero area and NA state, with no issue id or timestamp; findOrCreateNode
		// uses this for intermediate directory nodes.
		this(uniformPath, new OffsetBasedRegion(0, 0), "", 0.0, ETestGapState.NA, null, null);
	}

	/** Initializes the treemap component with the given members */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
			ETestGapState state, String lastChangedInIssueId, Long lastChangedTimestamp) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.state = state;
		// Count is left at NO_COUNT_AVAILABLE because this constructor receives a state rather
		// than an execution count.
		this.count = -1L;
		this.lastChangedInIssueId = lastChangedInIssueId;
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	/** Constructor for treemap only using count (not state) */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
			long count) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.count = count;

		// Only an exact zero counts as not executed; any other count, including
		// NO_COUNT_AVAILABLE, yields EXECUTED.
		if (count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		} else {
			this.state = ETestGapState.EXECUTED;
		}
	}

	/** Setter for area */
	public void setArea(double area) {
		this.area = area;
	}

	/** Setter for count */
	public void setCount(long count) {
		this.count = count;
	}

	/** returns the methodName */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * The region offsets keep methods in the same file apart, e.g. "a/B.java:10-42" followed by
	 * the method name on the next line.
	 */
	@Override
	public String getText() {
		// Add start and end of the region to separate methods within the same file
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR
				+ methodName;
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** returns the x coordinate in the grid of the layout which will be displayed on the screen */
	public double getX() {
		return x;
	}

	/** returns the y coordinate in the grid of the layout which will be displayed on the screen */
	public double getY() {
		return y;
	}

	/** returns the width in the grid of the layout which will be displayed on the screen */
	public double getWidth() {
		return width;
	}

	/** returns the height in the grid of the layout which will be displayed on the screen */
	public double getHeight() {
		return height;
	}

	/** returns the state */
	public ETestGapState getState() {
		return state;
	}

	/** Return the last change's issue id */
	public String getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	public Long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** returns the region */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/**
	 * Returns the count of the node. Count is defined as being the number of times a method was executed and
	 * {@value #NO_COUNT_AVAILABLE} is returned, if it wasn't set.
	 */
	public long getCount() {
		return count;
	}

	/** Setter for start */
	public void setStart(Integer start) {
		this.start = start;
	}

	/** Setter for end */
	public void setEnd(Integer end) {
		this.end = end;
	}

	/**
	 * Finds a {@link MethodBasedTreeMapNode} below the root node which represents the given file uniform path. If not
	 * all nodes exist, the missing ones are created.
	 */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		// Walks one path segment per level, reusing children found by element name and creating
		// any missing ones, so repeated calls for the same path return the same node.
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		MethodBasedTreeMapNode currentNode = root;
		for (String part : parts) {
			MethodBasedTreeMapNode child = currentNode.getChild(part);
			if (child == null) {
				// The child path is built from the parent's path, so the element name used as the
				// lookup key in addChild matches the segment searched for.
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new MethodBasedTreeMapNode(childUniformPath);
				currentNode.addChild(child);
			}

			currentNode = child;
		}
		return currentNode;
	}

	/**
	 * Factory method to convert a {@link UsageInfo} to a {@link MethodBasedTreeMapNode}.
	 */
	public static MethodBasedTreeMapNode createMethodNode(UsageInfo usageInfo) {
		String methodName = "";
		// A usage without method info still becomes a node, with an empty method name.
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
		}
		// The area is the region length, so larger methods get proportionally larger rectangles.
		return new MethodBasedTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(), methodName,
				usageInfo.getAssociatedRegion().getLength(), usageInfo.getExecutionCount());
	}
}
