public abstract interface Callback
{
  public abstract void onEnemyEncounter(Enemy paramEnemy);
}
