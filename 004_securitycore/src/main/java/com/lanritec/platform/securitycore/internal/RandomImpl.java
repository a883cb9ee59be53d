/*
 * Wraps one SecureRandom behind the Random interface and reseeds it periodically. Each next*
 * method first calls checkToReseed, which counts a shared AtomicLong down from LIFESPAN. When the
 * count reaches zero, it mixes 1024 newly generated seed bytes into the generator and restarts the
 * count.
 */
package com.lanritec.platform.securitycore.internal;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.pub.util.Random;
import com.lanritec.pegarules.pub.util.StringUtils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public class RandomImpl implements Random
{
  public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: RandomImpl.java 0 2019-10-10 15:03:53Z - $");
  private static final long LIFESPAN = 1000000L;//The random object will be reseeded after LIFESPAN uses.

  private SecureRandom mGenerator;
  private AtomicLong mCount = new AtomicLong(LIFESPAN);//Uses left until the next reseed.

  public RandomImpl()
  {
    mGenerator = new SecureRandom();
    // Drawing bytes at once makes the generator seed itself during construction rather than on a
    // caller's first request.
    byte[] byteArray = new byte[10];
    mGenerator.nextBytes(byteArray);
  }

  public boolean nextBoolean()
  {
    checkToReseed();
    return mGenerator.nextBoolean();
  }

  @Override
  public void nextBytes(byte[] bytes)
  {
    checkToReseed();
    mGenerator.nextBytes(bytes);
  }

  public double nextDouble()
  {
    checkToReseed();
    return mGenerator.nextDouble();
  }

  public double nextGaussian()
  {
    checkToReseed();
    return mGenerator.nextGaussian();
  }

  public float nextFloat()
  {
    checkToReseed();
    return mGenerator.nextFloat();
  }

  public int nextInt()
  {
    checkToReseed();
    return mGenerator.nextInt();
  }

  @Override
  public int nextInt(int n)
  {
    checkToReseed();
    return mGenerator.nextInt(n);
  }

  public long nextLong()
  {
    checkToReseed();
    return mGenerator.nextLong();
  }

  public String getRandomStringFromCharSet(char[]charset, int length)
  {
    StringBuilder sb = StringBuilderFactory.acquire(length);
    for (int ii=0;ii<length;ii++)
    {
      // Each character is chosen by a uniform index into charset. A length of 0 yields an empty
      // string, while an empty charset with a positive length makes nextInt(0) throw.
      sb.append(charset[mGenerator.nextInt(charset.length)]);
    }
    return StringBuilderFactory.exchangeForString(sb);
  }

  public String getRandomHex(int length)
  {
    byte[] bytes = new byte[length];
    mGenerator.nextBytes(bytes);
    return StringUtils.toHexString(bytes).toUpperCase();
  }

  //reseeds the generator
  private void reseedGenerator()
  {
    mCount.set(LIFESPAN);
    // setSeed on a SecureRandom adds to the existing seed rather than replacing it, so the earlier
    // state is kept.
    mGenerator.setSeed(mGenerator.generateSeed(1024));
  }

  //reseeds the generator only if it has been LIFESPAN uses since the last generator seeding
  private void checkToReseed()
  {
    // For example, the count starts at 1,000,000, so the millionth counted call brings it to 0 and
    // reseeds before drawing its value.
    if (mCount.decrementAndGet()  <= 0)
    {
      reseedGenerator();
    }
  }

}
