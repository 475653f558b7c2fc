package com.ibm.arcs.basic.number;

/**
 * A version identifier for a project.
 * <p>
 * A {@link Version} identifies the release of a piece of software based on its {@link #major},
 * {@link #minor}, and {@link #service} {@link WholeNumber}s and its {@link #qualifier}, which is
 * the date that the software was built.
 * 
 */
public class Version implements Comparable<Version> {
  /**
   * The major release version.
   */
  public final WholeNumber major;

  /**
   * The minor (or sub-) release version.
   */
  public final WholeNumber minor;

  /**
   * The service release version.
   */
  public final WholeNumber service;

  /**
   * The qualifier of the build version.
   */
  public final BuildDateQualifier qualifier;

  /**
   * Creates a {@link Version} with the specified {@code major}, {@code minor}, and {@code service}
   * {@link WholeNumber}s and a newly-generated {@link BuildDateQualifier}.
   * 
   * @param major
   *          the major release version.
   * @param minor
   *          the minor (or sub-) release version.
   * @param service
   *          the service release version.
   * 
   */
  public Version(Integer major, Integer minor, Integer service) {
    // Each part is wrapped in a new WholeNumber, and the qualifier is generated at construction
    // time.
    this.major = new WholeNumber(major);
    this.minor = new WholeNumber(minor);
    this.service = new WholeNumber(service);
    this.qualifier = new BuildDateQualifier();
  }

  /**
   * Creates a {@link Version} with the specified {@code major}, {@code minor}, and {@code service}
   * {@link WholeNumber}s and a specified {@link BuildDateQualifier}.
   * 
   * @param major
   *          the major release version.
   * @param minor
   *          the minor (or sub-) release version.
   * @param service
   *          the service release version.
   * @param qualifier
   *          the qualifier of the build.
   * 
   */
  public Version(Integer major, Integer minor, Integer service, BuildDateQualifier qualifier) {
    this.major = new WholeNumber(major);
    this.minor = new WholeNumber(minor);
    this.service = new WholeNumber(service);
    this.qualifier = qualifier;
  }

  /**
   * Creates a {@link Version} with the specified {@code major}, {@code minor}, and {@code service}
   * {@link WholeNumber}s and a specified {@link BuildDateQualifier}.
   * 
   * @param major
   *          the major release version.
   * @param minor
   *          the minor (or sub-) release version.
   * @param service
   *          the service release version.
   * @param qualifier
   *          the qualifier of the build.
   * 
   */
  public Version(WholeNumber major, WholeNumber minor, WholeNumber service, BuildDateQualifier qualifier) {
    // The given instances are stored as they are, not copied, so this Version shares them with the
    // caller.
    this.major = major;
    this.minor = minor;
    this.service = service;
    this.qualifier = qualifier;
  }

  /**
   * Creates a new, deep-cloned {@link Version} of the specified {@link Version}.
   * 
   * @param version
   *          the existing {@link Version}.
   * 
   */
  public Version(Version version) {
    // Every part is rebuilt through its copy constructor, so the new Version shares no part with
    // the source.
    this.major = new WholeNumber(version.major);
    this.minor = new WholeNumber(version.minor);
    this.service = new WholeNumber(version.service);
    this.qualifier = new BuildDateQualifier(version.qualifier);
  }

  /**
   * Returns the major build version.
   * 
   * @return {@link #major}.
   * 
   */
  public Integer getMajor() {
    return major.toInteger();
  }

  /**
   * Returns the minor build version.
   * 
   * @return {@link #minor}.
   * 
   */
  public Integer getMinor() {
    return minor.toInteger();
  }

  /**
   * Returns the service build version.
   * 
   * @return {@link #service}.
   * 
   */
  public Integer getService() {
    return service.toInteger();
  }

  /**
   * Returns the qualifier part of the build version.
   * 
   * @return {@link #qualifier}.
   * 
   */
  public String getQualifier() {
    return qualifier.toString();
  }

  /**
   * Increments {@link #major} and resets {@link #minor} and {@link #service} to zero.
   * 
   * @return A new {@link Version} whose {@link #major} has been incremented by 1.
   * 
   */
  public Version incrementMajor() {
    // At Integer.MAX_VALUE the sum wraps to a negative int before it reaches WholeNumber.
    final int newMajor = this.major.toInteger().intValue() + 1;
    final int newMinor = 0;
    final int newService = 0;
    // This constructor generates a new qualifier, so the result never carries this Version's
    // qualifier.
    return new Version(Integer.valueOf(newMajor), Integer.valueOf(newMinor), Integer.valueOf(newService));
  }

  /**
   * Increments {@link #minor} and resets {@link #service} to zero.
   * 
   * @return A new {@link Version} whose {@link #minor} has been incremented by 1.
   * 
   */
  public Version incrementMinor() {
    final int newMinor = this.minor.toInteger().intValue() + 1;
    final int newService = 0;
    // Major is kept and service resets to 0. As with incrementMajor, the qualifier is newly
    // generated.
    return new Version(this.major.toInteger(), Integer.valueOf(newMinor), Integer.valueOf(newService));
  }

  /**
   * Updates {@link #qualifier}.
   * 
   * @return A new {@link Version} whose {@link #qualifier} has been updated.
   * 
   */
  public Version updateBuildDateQualifier() {
    // Major, minor and service are passed as the same instances, so the result shares them with
    // this Version.
    return new Version(this.major, this.minor, this.service, new BuildDateQualifier());
  }

  /**
   * Compares this {@link Version} with {@code other}. If this {@link Version} precedes
   * {@code other}, the comparison value is {@code -1}; if this {@link Version} and {@code other}
   * represent the same version, the comparison value is {@code 0}; otherwise the comparison value
   * is {@code 1}.
   * <p>
   * A {@link Version} precedes a particular {@link Version} iff, at the first of {@link #major},
   * {@link #minor}, {@link #service}, and {@link #qualifier} that differs, its value is earlier
   * than that of the particular {@link Version}. If that value is later, this
   * {@link Version} is considered later.
   * 
   * @return The comparison value, which is {@code -1}, {@code 0}, or {@code 1}.
   * 
   */
  @Override
  public int compareTo(Version other) {
    final int BEFORE = -1;
    final int EQUAL = 0;
    final int AFTER = 1;

    // Identical references skip the four field comparisons. A null other fails below when
    // other.major is read.
    if (this == other) {
      return EQUAL;
    }

    // All four comparisons are computed up front and applied in order, with major taking
    // precedence over minor, minor over service, and service over qualifier.
    final int majorComparison = this.major.compareTo(other.major);
    final int minorComparison = this.minor.compareTo(other.minor);
    final int serviceComparison = this.service.compareTo(other.service);
    final int qualifierComparison = this.qualifier.compareTo(other.qualifier);

    // A later value in the first differing field yields AFTER, and this test runs before the
    // equality test.
    if ((majorComparison > EQUAL) || ((majorComparison == EQUAL) && ((minorComparison > EQUAL) || ((minorComparison == EQUAL) && ((serviceComparison > EQUAL) || ((serviceComparison == EQUAL) && (qualifierComparison > EQUAL))))))) {
      return AFTER;
    }

    // Reached only when the first differing field, if any, is earlier. EQUAL needs all four to be
    // equal; otherwise the first differing one is earlier, which gives BEFORE.
    return ((majorComparison == EQUAL) && (minorComparison == EQUAL) && (serviceComparison == EQUAL) && (qualifierComparison == EQUAL)) ? EQUAL : BEFORE;
  }
}
