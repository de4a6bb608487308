/**
 * Receives a monster passed in whenever an enemy is encountered.
 */
public abstract interface Callback
{
  public abstract void onEnemyEncounter(Monster paramEnemy);
}
